// Стенд-ин Minecraft: ServerList; servers.dat в папке игры (здесь JSON-массив {name, ip}, а не NBT).
package net.minecraft;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class class_641 {
    private final Path file;
    private final List<class_642> servers = new ArrayList<>();

    public class_641(class_310 client) {
        this.file = client.field_1697.toPath().resolve("servers.dat");
    }

    public void method_2981() {
        servers.clear();
        try {
            if (!Files.exists(file)) return;
            for (var e : JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                servers.add(new class_642(o.get("name").getAsString(), o.get("ip").getAsString(), class_642.class_8678.field_45611));
            }
        } catch (Exception e) {
            System.err.println("[ServerList] servers.dat не читается: " + e.getMessage());
        }
    }

    public void method_2987() {
        JsonArray array = new JsonArray();
        for (class_642 server : servers) {
            JsonObject o = new JsonObject();
            o.addProperty("name", server.field_3752);
            o.addProperty("ip", server.field_3761);
            array.add(o);
        }
        try {
            Files.writeString(file, array.toString(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            System.err.println("[ServerList] servers.dat не пишется: " + e.getMessage());
        }
    }

    public int method_2984() {
        return servers.size();
    }

    public class_642 method_2982(int index) {
        return servers.get(index);
    }

    /**
     * The hidden flag is ignored, so every server lands in the saved list, unlike Minecraft, which
     * keeps hidden entries in a separate, unsaved list.
     */
    public void method_2988(class_642 server, boolean hidden) {
        servers.add(server);
    }

    public void method_2983(class_642 server) {
        servers.remove(server);
    }
}
