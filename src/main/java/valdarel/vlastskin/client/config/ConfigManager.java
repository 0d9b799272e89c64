/*
 * Keeps one shared ConfigData object that all the static methods read and change, stored as
 * pretty-printed JSON in vlastskin.json inside a "config" directory resolved from
 * class_310.method_1551().field_1697. load replaces that object only when the file exists and
 * parses to a non-null value, and any failure leaves the defaults in place. Each helper that
 * changes state (rememberUrl, rememberSelection, saveToGallery, removeFromGallery,
 * setLastGallerySelectionName) calls save right away, which rewrites the whole file.
 * getCurrentActiveSkinName compares the last-used URL, model and cape with the gallery entries,
 * which are keyed by name.
 */
package valdarel.vlastskin.client.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import valdarel.vlastskin.skin.SkinData;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.class_310;

public class ConfigManager {
    /**
     * Gson builds this through its no-argument constructor, so a key missing from the file keeps
     * the initializer below, while a key written as null in the file leaves the field null.
     */
    public static class ConfigData {
        public String lastSkinUrl = "";
        public String lastSkinModel = "default";
        public String lastCapeUrl = ""; // Пустая строка означает отсутствие плаща
        /**
         * Newest first with no duplicates, and cut to the maxRecent count passed to rememberUrl or
         * rememberSelection.
         */
        public List<String> recentSkinUrls = new ArrayList<>();
        public Map<String, SkinData> gallery = new LinkedHashMap<>(); // Сохраняем не только url/model, но и плащ
        public String lastGallerySelectionName = "";
        public boolean showSkinButton = true; // Флаг видимости кнопки
        public int skinButtonX = -1;
        public int skinButtonY = -1;
        public boolean enableDebugLogs = true; // Включены ли отладочные логи
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String CONFIG_FILE_NAME = "vlastskin.json";
    /**
     * Not final because load swaps in a new object, so a reference taken from get() before load
     * still points at the old defaults.
     */
    private static ConfigData INSTANCE = new ConfigData();

    public static ConfigData get() {
        return INSTANCE;
    }

    public static boolean isDebugEnabled() {
        return INSTANCE != null && INSTANCE.enableDebugLogs;
    }

    public static void load() {
        try {
            // The read path is built the same way as in save, so both methods always use the same
            // file.
            Path configDir = class_310.method_1551().field_1697.toPath().resolve("config");
            Path configPath = configDir.resolve(CONFIG_FILE_NAME);
            if (Files.exists(configPath)) {
                try (Reader reader = Files.newBufferedReader(configPath, StandardCharsets.UTF_8)) {
                    Type type = new TypeToken<ConfigData>() {}.getType();
                    ConfigData data = GSON.fromJson(reader, type);
                    // Gson returns null for an empty file, and the defaults are kept in that case.
                    if (data != null) {
                        INSTANCE = data;
                    }
                }
            }
        } catch (Exception e) {
            // игнорируем, оставим конфиг по умолчанию
        }
    }

    public static void save() {
        try {
            Path configDir = class_310.method_1551().field_1697.toPath().resolve("config");
            // Creates the directory first because the writer below fails if the parent directory
            // is missing.
            Files.createDirectories(configDir);
            Path configPath = configDir.resolve(CONFIG_FILE_NAME);
            // Opening the writer truncates any existing file, so the whole current object replaces
            // what was on disk.
            try (Writer writer = Files.newBufferedWriter(configPath, StandardCharsets.UTF_8)) {
                GSON.toJson(INSTANCE, writer);
            }
        } catch (IOException e) {
            System.err.println("[VlastSkin Config] Ошибка записи конфига '" + CONFIG_FILE_NAME + "': " + e.getMessage());
        } catch (Throwable t) {
            System.err.println("[VlastSkin Config] Неожиданная ошибка при сохранении конфига: " + t.getMessage());
        }
    }

    /**
     * Puts url at the front of the recent list and keeps the model and cape as they were. For
     * example, with recent [b, a] and maxRecent 2, url a gives [a, b, a], which is deduplicated to
     * [a, b], while url c gives [c, b, a], which is trimmed to [c, b].
     */
    public static void rememberUrl(String url, int maxRecent) {
        if (url == null || url.isEmpty()) return;
        INSTANCE.lastSkinUrl = url;
        // Не меняем lastSkinModel и lastCape тут
        List<String> list = new ArrayList<>();
        list.add(url);
        list.addAll(INSTANCE.recentSkinUrls);
        // remove duplicates while preserving order
        LinkedHashSet<String> dedup = new LinkedHashSet<>(list);
        INSTANCE.recentSkinUrls = new ArrayList<>(dedup);
        if (INSTANCE.recentSkinUrls.size() > maxRecent) {
            // subList returns a view over the deduplicated list and is stored as is, and maxRecent
            // 0 leaves the list empty.
            INSTANCE.recentSkinUrls = INSTANCE.recentSkinUrls.subList(0, maxRecent);
        }
        save();
    }

    /**
     * Same ordering as rememberUrl, but it also stores the model when it is non-empty; a null or
     * empty model keeps the previous one.
     */
    public static void rememberSelection(String url, String model, int maxRecent) {
        if (url == null || url.isEmpty()) return;
        INSTANCE.lastSkinUrl = url;
        if (model != null && !model.isEmpty()) INSTANCE.lastSkinModel = model;
        List<String> list = new ArrayList<>();
        list.add(url);
        list.addAll(INSTANCE.recentSkinUrls);
        LinkedHashSet<String> dedup = new LinkedHashSet<>(list);
        INSTANCE.recentSkinUrls = new ArrayList<>(dedup);
        if (INSTANCE.recentSkinUrls.size() > maxRecent) {
            INSTANCE.recentSkinUrls = INSTANCE.recentSkinUrls.subList(0, maxRecent);
        }
        save();
    }

    /**
     * If the name is empty, data is null, or data.isValid() fails, it logs and returns without
     * changing or saving anything. An existing name is overwritten.
     */
    public static void saveToGallery(String name, SkinData data) {
        if (name == null || name.isEmpty()) {
            System.err.println("[VlastSkin Gallery] Не удалось сохранить: пустое имя скина");
            return;
        }
        if (data == null) {
            System.err.println("[VlastSkin Gallery] Не удалось сохранить '" + name + "': SkinData == null");
            return;
        }
        if (!data.isValid()) {
            System.err.println("[VlastSkin Gallery] Не удалось сохранить '" + name + "': пустой URL текстуры");
            return;
        }
        boolean overwrite = INSTANCE.gallery.containsKey(name);
        INSTANCE.gallery.put(name, data);
        save();

        // Logs only after save, and includes the cape only when it is non-empty.
        String capeInfo = (data.getCape() != null && !data.getCape().isEmpty()) ? ", cape=" + data.getCape() : "";
        System.out.println("[VlastSkin Gallery] " + (overwrite ? "Обновлен" : "Сохранен") + " скин '" + name + "' (url="
                + data.getTexture()
                + ", model=" + (data.getModel() == null ? "default" : data.getModel())
                + capeInfo + ")");
    }

    public static SkinData getFromGallery(String name) {
        // A null name gives null, the same as a name that is not in the gallery.
        if (name == null) return null;
        return INSTANCE.gallery.get(name);
    }

    public static void removeFromGallery(String name) {
        if (name == null) return;
        INSTANCE.gallery.remove(name);
        save();
    }

    public static List<String> listGalleryNames() {
        // Returns a copy, so changing it does not touch the gallery.
        return new ArrayList<>(INSTANCE.gallery.keySet());
    }

    /**
     * Возвращает имя скина из галереи, который полностью соответствует
     * текущим активным настройкам (URL текстуры, модель и плащ).
     * Если точного совпадения не найдено, возвращает null.
     */
    public static String getCurrentActiveSkinName() {
        String currentUrl = INSTANCE.lastSkinUrl;
        String currentModel = INSTANCE.lastSkinModel;
        String currentCape = INSTANCE.lastCapeUrl;
        
        if (currentUrl == null || currentUrl.isEmpty()) {
            return null;
        }

        // The first matching entry in map iteration order wins, and entries that are null or fail
        // isValid are skipped.
        for (Map.Entry<String, SkinData> entry : INSTANCE.gallery.entrySet()) {
            SkinData data = entry.getValue();
            if (data == null || !data.isValid()) continue;
            
            boolean urlMatches = currentUrl.equals(data.getTexture());
            // A null or empty model counts as "default" on both sides, so a current "" matches an
            // entry whose model is null.
            boolean modelMatches = (currentModel == null || currentModel.isEmpty() ? "default" : currentModel)
                                    .equals(data.getModel() == null || data.getModel().isEmpty() ? "default" : data.getModel());
            
            // Считаем плащи равными, если оба пустые (нет плаща) или совпадают
            boolean capeMatches = (currentCape == null || currentCape.isEmpty()) == (data.getCape() == null || data.getCape().isEmpty());
            // When both sides have a cape, the strings must be equal: a current "x" and an entry
            // "y" pass the emptiness check but fail here.
            if (capeMatches && currentCape != null && !currentCape.isEmpty()) {
                capeMatches = currentCape.equals(data.getCape());
            }
            
            if (urlMatches && modelMatches && capeMatches) {
                return entry.getKey();
            }
        }
        return null;
    }

    public static void setLastGallerySelectionName(String name) {
        // Stores null as "", and the getter below also checks for null because a loaded file can
        // hold null.
        if (name == null) name = "";
        INSTANCE.lastGallerySelectionName = name;
        save();
    }

    public static String getLastGallerySelectionName() {
        return INSTANCE.lastGallerySelectionName == null ? "" : INSTANCE.lastGallerySelectionName;
    }

    public static boolean isSkinNameExists(String name) {
        // Returns false for an empty name even if such a key exists, which matches saveToGallery
        // never storing empty names.
        if (name == null || name.isEmpty()) return false;
        return INSTANCE.gallery.containsKey(name);
    }
}
