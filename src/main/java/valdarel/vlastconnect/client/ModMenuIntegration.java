/*
 * Supplies the Mod Menu config screen for the mod. The factory returns a Cloth Config screen built
 * from the shared VlastconnectConfig.INSTANCE when the cloth-config2 mod is loaded and building
 * succeeds; otherwise it returns a bare screen with one button leading back to the parent. Each
 * entry reads its current value from the instance when the screen is built and writes back through
 * its save consumer. The builder's saving runnable then calls VlastconnectConfig.save. Which
 * developer entries appear depends on developerMode as it was when the screen was built.
 */
package valdarel.vlastconnect.client;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.util.Map;

import me.shedaniel.clothconfig2.api.ConfigBuilder;
import me.shedaniel.clothconfig2.api.ConfigCategory;
import me.shedaniel.clothconfig2.api.ConfigEntryBuilder;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_370;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class ModMenuIntegration implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // Checks the mod list before building, so no Cloth Config class is touched when it is
        // absent. Catching Throwable also covers errors, not only exceptions, thrown while
        // building, such as class-loading failures, and falls back to the plain screen.
        return parent -> {
            // Избегаем ошибок, если зависимости отсутствуют
            boolean hasCloth = FabricLoader.getInstance().isModLoaded("cloth-config2");
            if (!hasCloth) {
                return buildFallbackScreen(parent);
            }
            try {
                return buildScreen(parent);
            } catch (Throwable t) {
                return buildFallbackScreen(parent);
            }
        };
    }

    /**
     * Builds a new screen on each call, so every entry starts from the config's current field
     * values rather than from edits that were not saved.
     */
    public static class_437 buildScreen(class_437 parent) {
        ConfigBuilder builder = ConfigBuilder.create()
                .setParentScreen(parent)
                .setTitle(class_2561.method_43471("vlastconnect.modmenu.title"))
                .setSavingRunnable(VlastconnectConfig::save);

        ConfigCategory general = builder.getOrCreateCategory(class_2561.method_43471("vlastconnect.modmenu.category.general"));
        ConfigCategory developer = builder.getOrCreateCategory(class_2561.method_43471("vlastconnect.modmenu.category.developer"));
        ConfigCategory info = builder.getOrCreateCategory(class_2561.method_43471("vlastconnect.modmenu.category.info"));

        ConfigEntryBuilder eb = builder.entryBuilder();

        // General
        general.addEntry(eb.startBooleanToggle(class_2561.method_43471("vlastconnect.modmenu.show_quick_connect"), VlastconnectConfig.INSTANCE.showQuickConnectButton)
                .setDefaultValue(true)
                .setSaveConsumer(v -> VlastconnectConfig.INSTANCE.showQuickConnectButton = v)
                .build());
        general.addEntry(eb.startBooleanToggle(class_2561.method_43471("vlastconnect.modmenu.backpack_stack_preview"), VlastconnectConfig.INSTANCE.backpackStackPreview)
            .setDefaultValue(true)
            .setSaveConsumer(v -> VlastconnectConfig.INSTANCE.backpackStackPreview = v)
            .build());
        general.addEntry(eb.startBooleanToggle(class_2561.method_43471("vlastconnect.modmenu.backpack_separate_different"), VlastconnectConfig.INSTANCE.backpackSeparateDifferentItems)
            .setDefaultValue(true)
            .setSaveConsumer(v -> VlastconnectConfig.INSTANCE.backpackSeparateDifferentItems = v)
            .build());
        general.addEntry(eb.startBooleanToggle(class_2561.method_43471("vlastconnect.modmenu.auto_add_on_start"), VlastconnectConfig.INSTANCE.autoAddServerOnStart)
                .setDefaultValue(true)
                .setSaveConsumer(v -> VlastconnectConfig.INSTANCE.autoAddServerOnStart = v)
                .build());
        general.addEntry(eb.startBooleanToggle(class_2561.method_43470("Auto-check updates"), VlastconnectConfig.INSTANCE.autoCheckModUpdates)
                .setDefaultValue(true)
                .setSaveConsumer(v -> VlastconnectConfig.INSTANCE.autoCheckModUpdates = v)
                .build());
        general.addEntry(eb.startStrField(class_2561.method_43471("vlastconnect.modmenu.server_name"), VlastconnectConfig.INSTANCE.autoAddedServerName)
                .setDefaultValue("Vlast")
                .setSaveConsumer(v -> VlastconnectConfig.INSTANCE.autoAddedServerName = v)
                .build());

        // Developer
        developer.addEntry(eb.startBooleanToggle(class_2561.method_43471("vlastconnect.modmenu.developer_mode"), VlastconnectConfig.INSTANCE.developerMode)
                .setDefaultValue(false)
                .setSaveConsumer(v -> VlastconnectConfig.INSTANCE.developerMode = v)
                .build());
        // Read only once, when the screen is built. After developer mode is turned on and saved,
        // these two entries appear only the next time the screen is opened.
        if (VlastconnectConfig.INSTANCE.developerMode) {
            developer.addEntry(eb.startStrField(class_2561.method_43471("vlastconnect.modmenu.resourcepack_url"), VlastconnectConfig.INSTANCE.resourcePackUrl)
                    .setDefaultValue("http://203.0.113.10:25770/vlastconnect/resourcepack/vlast_all.zip")
                    .setSaveConsumer(v -> VlastconnectConfig.INSTANCE.resourcePackUrl = v)
                    .build());
            developer.addEntry(eb.startBooleanToggle(class_2561.method_43471("vlastconnect.modmenu.enable_debug_logs"), VlastconnectConfig.INSTANCE.enableDebugLogs)
                    .setDefaultValue(true)
                    .setSaveConsumer(v -> VlastconnectConfig.INSTANCE.enableDebugLogs = v)
                    .build());
        }

        // Editor button
        general.addEntry(eb.startBooleanToggle(class_2561.method_43471("vlastconnect.modmenu.show_editor_button"), VlastconnectConfig.INSTANCE.showEditorButton)
                .setDefaultValue(true)
                .setSaveConsumer(v -> VlastconnectConfig.INSTANCE.showEditorButton = v)
                .build());
        // Both editor button coordinates are bounded to 0..4096 by the field's min and max, with 0
        // as the default.
        general.addEntry(eb.startIntField(class_2561.method_43471("vlastconnect.modmenu.editor_x"), VlastconnectConfig.INSTANCE.editorButtonX)
                .setMin(0).setMax(4096)
                .setDefaultValue(0)
                .setSaveConsumer(v -> VlastconnectConfig.INSTANCE.editorButtonX = v)
                .build());
        general.addEntry(eb.startIntField(class_2561.method_43471("vlastconnect.modmenu.editor_y"), VlastconnectConfig.INSTANCE.editorButtonY)
                .setMin(0).setMax(4096)
                .setDefaultValue(0)
                .setSaveConsumer(v -> VlastconnectConfig.INSTANCE.editorButtonY = v)
                .build());

        // Info screen lamp
        info.addEntry(eb.startBooleanToggle(class_2561.method_43471("vlastconnect.modmenu.show_info_lamp"), VlastconnectConfig.INSTANCE.showInfoLampButton)
                .setDefaultValue(true)
                .setSaveConsumer(v -> VlastconnectConfig.INSTANCE.showInfoLampButton = v)
                .build());

        // Info screen sections
        info.addEntry(eb.startBooleanToggle(class_2561.method_43471("vlastconnect.modmenu.section_uptime"), VlastconnectConfig.INSTANCE.sectionUptime)
                .setDefaultValue(true).setSaveConsumer(v -> VlastconnectConfig.INSTANCE.sectionUptime = v).build());
        info.addEntry(eb.startBooleanToggle(class_2561.method_43471("vlastconnect.modmenu.section_players_online"), VlastconnectConfig.INSTANCE.sectionPlayersOnline)
                .setDefaultValue(true).setSaveConsumer(v -> VlastconnectConfig.INSTANCE.sectionPlayersOnline = v).build());
        info.addEntry(eb.startBooleanToggle(class_2561.method_43471("vlastconnect.modmenu.section_tps"), VlastconnectConfig.INSTANCE.sectionTps)
                .setDefaultValue(true).setSaveConsumer(v -> VlastconnectConfig.INSTANCE.sectionTps = v).build());
        info.addEntry(eb.startBooleanToggle(class_2561.method_43471("vlastconnect.modmenu.section_worlds"), VlastconnectConfig.INSTANCE.sectionWorlds)
                .setDefaultValue(false).setSaveConsumer(v -> VlastconnectConfig.INSTANCE.sectionWorlds = v).build());
        info.addEntry(eb.startBooleanToggle(class_2561.method_43471("vlastconnect.modmenu.section_players"), VlastconnectConfig.INSTANCE.sectionPlayers)
                .setDefaultValue(true).setSaveConsumer(v -> VlastconnectConfig.INSTANCE.sectionPlayers = v).build());
        info.addEntry(eb.startBooleanToggle(class_2561.method_43471("vlastconnect.modmenu.section_server_details"), VlastconnectConfig.INSTANCE.sectionServerDetails)
                .setDefaultValue(false).setSaveConsumer(v -> VlastconnectConfig.INSTANCE.sectionServerDetails = v).build());

        // Offers the PlayerListMode constants with NORMAL as the default; the chosen constant is
        // stored directly in playerListMode.
        info.addEntry(eb.startEnumSelector(class_2561.method_43471("vlastconnect.modmenu.player_list_mode"),
                        VlastconnectConfig.PlayerListMode.class,
                        VlastconnectConfig.INSTANCE.playerListMode)
                .setDefaultValue(VlastconnectConfig.PlayerListMode.NORMAL)
                .setSaveConsumer(v -> VlastconnectConfig.INSTANCE.playerListMode = v)
                .build());

        // Layout tab
        ConfigCategory layout = builder.getOrCreateCategory(class_2561.method_43471("vlastconnect.modmenu.category.layout"));
        // Widget visibility toggles (видимы по умолчанию)
        for (Map.Entry<String, VlastconnectConfig.WidgetLayout> entry : VlastconnectConfig.INSTANCE.titleLayout.entrySet()) {
            // Adds one toggle per titleLayout entry, in the map's iteration order, labelled with
            // the raw key through method_43470 rather than a translation key.
            String key = entry.getKey();
            VlastconnectConfig.WidgetLayout wl = entry.getValue();
            // The toggle shows visibility, the inverse of hidden, so both the initial value and
            // the save consumer negate it. For example, hidden=true displays as off, and saving it
            // as on sets hidden=false. The consumer captures wl and changes that WidgetLayout
            // object in place.
            layout.addEntry(eb.startBooleanToggle(class_2561.method_43470(key), !wl.hidden)
                .setSaveConsumer(v -> wl.hidden = !v)
                .setDefaultValue(true)
                .build());
        }

        return builder.build();
    }

    /**
     * Used when Cloth Config is not loaded or building the full screen threw. Returns an anonymous
     * class_437 titled with the same translation key as the full screen.
     */
    public static class_437 buildFallbackScreen(class_437 parent) {
        return new class_437(class_2561.method_43471("vlastconnect.modmenu.title")) {
            @Override
            protected void method_25426() {
                // Сообщение и кнопка закрытия
                int w = 240, h = 20;
                // Halves field_22789 and field_22790 to centre a 240x20 button. For example, with
                // field_22789 = 480, x = 240 - 120 = 120.
                int x = this.field_22789 / 2 - w / 2;
                int y = this.field_22790 / 2 - h / 2;
                // The label is fixed English text. Pressing the button passes the parent screen to
                // method_1507 on the class_310.method_1551() instance.
                this.method_37063(class_4185.method_46430(class_2561.method_43470("Cloth Config not installed"), b -> class_310.method_1551().method_1507(parent)).method_46434(x, y, w, h).method_46431());
            }
        };
    }


    /**
     * Returns early if class_310.method_1551() gives null. Otherwise it passes
     * client.method_1566(), the class_370.class_9037 constant field_47588, a fixed title and a
     * fixed Russian message to class_370.method_27024.
     */
    private static void showRulesNotification() {
        class_310 client = class_310.method_1551();
        if (client == null) return;
        class_370.method_27024(
                client.method_1566(),
                class_370.class_9037.field_47588,
                class_2561.method_43470("VlastConnect"),
                class_2561.method_43470("При включении автоскачивания вы соглашаетесь с правилами сервера: https://rules.example/rules")
        );
    }
}
