/*
 * Keeps the client settings in one static object, INSTANCE, and moves it to and from a
 * pretty-printed UTF-8 JSON file under the loader's config folder. load() swaps in a freshly
 * parsed object only when the file exists and parses to something non-null, so a missing, empty or
 * unreadable file leaves the current values in place. save() writes whatever INSTANCE holds at
 * that moment, so field edits must be made before calling it. Feature checks go straight to the
 * whitelist lookup.
 */
package valdarel.vlastconnect.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Настройки VlastConnect (config/vlastconnect/vlastconnect.json), значения по умолчанию — как у экрана ModMenu.
 */
public class VlastconnectConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * load() replaces this object rather than filling it in, so read VlastconnectConfig.INSTANCE
     * each time instead of keeping a reference taken before loading.
     */
    public static VlastconnectConfig INSTANCE = new VlastconnectConfig();

    public enum LayoutMode { AUTO, MANUAL }

    public enum PlayerListMode { NORMAL, DEBUG }

    // Сохранённое положение виджета главного меню
    public static class WidgetLayout {
        public int x, y, w, h, rw, rh, by, ci, bs;
        public boolean hidden, cx;
        public String ax, ay;
        /**
         * Both constructors leave -1 here, and Gson uses the no-argument constructor, so a stored
         * layout without fx or fy also reads back as -1.
         */
        public double fx = -1, fy = -1;
        public int rot;

        public WidgetLayout() {
        }

        public WidgetLayout(int x, int y, boolean hidden) {
            this.x = x;
            this.y = y;
            this.hidden = hidden;
        }
    }

    public boolean enableDebugLogs = true;
    public boolean autoAddServerOnStart = true;
    public boolean autoCheckModUpdates = true;
    public String autoAddedServerName = "Vlast";
    public boolean showQuickConnectButton = true;
    public boolean showInfoLampButton = true;
    public boolean showEditorButton = true;
    public int editorButtonX = 0;
    public int editorButtonY = 0;
    public boolean backpackStackPreview = true;
    public boolean backpackSeparateDifferentItems = true;
    public boolean developerMode = false;
    public String resourcePackUrl = "http://203.0.113.10:25770/vlastconnect/resourcepack/vlast_all.zip";
    public boolean sectionUptime = true;
    public boolean sectionPlayersOnline = true;
    public boolean sectionTps = true;
    public boolean sectionWorlds = false;
    public boolean sectionPlayers = true;
    public boolean sectionServerDetails = false;
    public PlayerListMode playerListMode = PlayerListMode.NORMAL;
    public Map<String, WidgetLayout> titleLayout = new LinkedHashMap<>();
    public LayoutMode layoutMode = LayoutMode.AUTO;
    public boolean autoApplyResourcePack = true;
    // Автоскачивание — выбор игрока (согласие с правилами сервера), по умолчанию выключено
    public boolean autoDownloadResourcePack = false;

    /**
     * Resolves to <game dir>/config/vlastconnect/vlastconnect.json on every call, so it follows
     * the loader's current config folder.
     */
    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("vlastconnect").resolve("vlastconnect.json");
    }

    public static void load() {
        Path file = file();
        if (!Files.exists(file)) return;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            // Gson builds the object through the implicit no-argument constructor, so keys missing
            // from the file keep the defaults declared above; an empty file yields null.
            VlastconnectConfig data = GSON.fromJson(reader, VlastconnectConfig.class);
            if (data != null) {
                // A literal null in the JSON overrides the field initializer, so the map is
                // recreated here to keep it non-null.
                if (data.titleLayout == null) data.titleLayout = new LinkedHashMap<>();
                INSTANCE = data;
            }
        } catch (Exception e) {
            // Malformed JSON or a read error only prints a message; INSTANCE keeps its previous
            // values.
            System.err.println("[VlastConnect] Ошибка чтения конфига: " + e.getMessage());
        }
    }

    public static void save() {
        try {
            // The vlastconnect folder may not exist before the first save.
            Files.createDirectories(file().getParent());
            try (Writer writer = Files.newBufferedWriter(file(), StandardCharsets.UTF_8)) {
                GSON.toJson(INSTANCE, writer);
            }
        } catch (Exception e) {
            System.err.println("[VlastConnect] Ошибка записи конфига: " + e.getMessage());
        }
    }

    // Серверные ограничения: функции доступны игроку из вайтлиста
    public static boolean isFeatureAllowed(String feature) {
        // The feature argument is not consulted, so every name gets the same whitelist answer.
        return WhitelistClient.isAllowedCurrentPlayer();
    }
}
