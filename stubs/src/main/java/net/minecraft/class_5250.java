// Стенд-ин Minecraft: MutableText; ключи перевода берутся из assets/<namespace>/lang/en_us.json на пути классов.
package net.minecraft;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_5250 implements class_2561 {
    private static final Map<String, JsonObject> LANGS = new ConcurrentHashMap<>();

    private final String literal;
    private final String key;

    class_5250(String literal, String key) {
        this.literal = literal;
        this.key = key;
    }

    private static JsonObject lang(String namespace) {
        return LANGS.computeIfAbsent(namespace, ns -> {
            try (InputStream in = class_5250.class.getClassLoader().getResourceAsStream("assets/" + ns + "/lang/en_us.json")) {
                return in == null ? new JsonObject() : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (Exception e) {
                return new JsonObject();
            }
        });
    }

    /** Ключ ищется в lang-файлах пространств имён, названных его частями (key.vlastskin.x -> vlastskin), затем в minecraft. */
    static String translate(String key) {
        for (String part : (key + ".minecraft").split("\\.")) {
            JsonObject lang = lang(part);
            if (lang.has(key)) return lang.get(key).getAsString();
        }
        return key;
    }

    @Override
    public String getString() {
        return literal != null ? literal : translate(key);
    }

    @Override
    public String toString() {
        return getString();
    }
}
