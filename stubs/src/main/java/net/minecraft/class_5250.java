// Стенд-ин Minecraft: MutableText (литерал или ключ с аргументами, стиль, дочерние части);
// ключи перевода берутся из assets/<namespace>/lang/en_us.json на пути классов.
package net.minecraft;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_5250 implements class_2561 {
    private static final Map<String, JsonObject> LANGS = new ConcurrentHashMap<>();

    private final String literal;
    private final String key;
    private final Object[] args;
    private class_2583 style = class_2583.field_24360;
    private final List<class_2561> siblings = new ArrayList<>();

    class_5250(String literal, String key, Object... args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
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
        // Every dot-separated part of the key is tried as a namespace before minecraft, and the
        // first file that holds the key wins; Minecraft itself merges all loaded language files
        // into one table.
        for (String part : (key + ".minecraft").split("\\.")) {
            JsonObject lang = lang(part);
            if (lang.has(key)) return lang.get(key).getAsString();
        }
        return key;
    }

    public class_5250 method_10852(class_2561 sibling) {
        siblings.add(sibling);
        return this;
    }

    public class_5250 method_10862(class_2583 style) {
        this.style = style;
        return this;
    }

    public class_5250 method_27692(class_124 formatting) {
        return method_10862(style.method_10977(formatting));
    }

    public class_2583 style() {
        return style;
    }

    public List<class_2561> siblings() {
        return siblings;
    }

    /** Только своя часть, без дочерних. */
    public String ownString() {
        if (literal != null) return literal;
        String pattern = translate(key);
        if (args.length == 0) return pattern;
        Object[] shown = new Object[args.length];
        for (int i = 0; i < args.length; i++) shown[i] = args[i] instanceof class_2561 t ? t.getString() : args[i];
        try {
            // Any java.util.Formatter pattern is applied here, and a bad one returns the raw
            // pattern; Minecraft's translated text handles only %s, %n$s and %%.
            return String.format(pattern, shown);
        } catch (IllegalFormatException e) {
            return pattern;
        }
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(ownString());
        for (class_2561 sibling : siblings) sb.append(sibling.getString());
        return sb.toString();
    }

    @Override
    public String toString() {
        return getString();
    }
}
