// Стенд-ин Fabric Loader: читает fabric.mod.json с пути классов и отдаёт точки входа и папки игры.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final JsonObject modJson;
    private final List<ModContainer> mods = new ArrayList<>();
    private Path gameDir = Path.of(".");

    private FabricLoader() {
        URL url = FabricLoader.class.getClassLoader().getResource("fabric.mod.json");
        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            modJson = JsonParser.parseReader(reader).getAsJsonObject();
            String s = url.toString();
            Path origin = Path.of(new URL(s.startsWith("jar:") ? s.substring(4, s.indexOf("!/")) : s.substring(0, s.length() - "fabric.mod.json".length())).toURI());
            mods.add(ModContainer.of(getModId(), modJson.get("name").getAsString(), modJson.get("version").getAsString(), origin));
        } catch (Exception e) {
            throw new IllegalStateException("fabric.mod.json не читается", e);
        }
        // The host mods are fixed entries with set versions, where Fabric Loader discovers the
        // installed mods.
        String[][] host = {{"minecraft", "Minecraft", "1.21"}, {"fabricloader", "Fabric Loader", "0.16.0"}, {"fabric-api", "Fabric API", "0.100.0+1.21"},
                {"modmenu", "Mod Menu", "11.0.0"}, {"cloth-config2", "Cloth Config v15", "15.0.0"}};
        for (String[] mod : host) mods.add(ModContainer.of(mod[0], mod[1], mod[2], Path.of("stubs")));
    }

    public boolean isModLoaded(String id) {
        return getModContainer(id).isPresent();
    }

    public Optional<ModContainer> getModContainer(String id) {
        return getAllMods().stream().filter(m -> m.getMetadata().getId().equals(id)).findFirst();
    }

    /** Установленные моды: этот и моды стенд-ина хоста, кроме названных в stubs.absent (через запятую). */
    public List<ModContainer> getAllMods() {
        List<String> absent = Arrays.asList(System.getProperty("stubs.absent", "").split(","));
        return mods.stream().filter(m -> !absent.contains(m.getMetadata().getId())).toList();
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /**
     * Fabric Loader has no setter; the game folder comes from the launch.
     */
    public void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath().normalize();
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    public String getModId() {
        return modJson.get("id").getAsString();
    }

    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> result = new ArrayList<>();
        JsonObject entrypoints = modJson.getAsJsonObject("entrypoints");
        if (entrypoints == null || !entrypoints.has(key)) return result;
        // Reads only plain class-name strings from this mod's file; Fabric Loader also accepts
        // adapter objects and gathers entrypoints from every mod.
        for (JsonElement e : entrypoints.getAsJsonArray(key)) {
            try {
                Class<?> c = Class.forName(e.getAsString(), true, FabricLoader.class.getClassLoader());
                result.add(type.cast(c.getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("Точка входа " + e.getAsString() + " не создаётся", ex);
            }
        }
        return result;
    }
}
