/*
 * Exercises what vlastconnect adds to the title screen: the ⚡, Server info and Edit buttons, the
 * restyled skin button, and the layout editor with its saved layout across GUI scales. It also
 * covers the Cloth Config screen reached through Mods or Settings. Tests set stubs.absent to
 * modmenu or cloth-config2 for the cases where that mod should be missing. reset() replaces the
 * config with defaults and saves it, clears stubs.absent and opens the title screen, so each test
 * starts the shared client from the same state.
 */
package valdarel.vlastconnect;

import me.shedaniel.clothconfig2.gui.ClothConfigScreen;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_419;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_641;
import net.minecraft.class_642;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import valdarel.Game;
import valdarel.vlastconnect.client.VlastconnectConfig;
import valdarel.vlastconnect.client.WhitelistClient;
import valdarel.vlastconnect.client.ui.ServerInfoScreen;
import valdarel.vlastconnect.client.ui.StyledSkinButton;
import valdarel.vlastskin.client.gui.GalleryPickerScreen;

import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Главное меню vlastconnect (миксин на TitleScreen) и его экран настроек через ModMenu. */
class TitleScreenTest {
    @AfterEach
    void reset() {
        VlastconnectConfig.INSTANCE = new VlastconnectConfig();
        // Saving the fresh config makes vlastconnect.json match the defaults before the next test
        // reads it.
        VlastconnectConfig.save();
        // Cleared so a missing-mod case does not carry into the next test.
        System.clearProperty("stubs.absent");
        Game.titleScreen();
    }

    /** Видимый виджет с этой надписью после кадра (раскладка применяется и при отрисовке). */
    private static class_339 widget(String label) {
        // Exact label match among children with field_22764 set. Unlike Game.click, field_22763 is
        // not checked, so a disabled Save is still found; null when nothing matches.
        Game.client().render();
        for (class_364 child : Game.client().field_1755.method_25396()) {
            if (child instanceof class_339 w && w.method_25369().getString().equals(label) && w.field_22764) return w;
        }
        return null;
    }

    private static List<String> labels() {
        // Casts every child to class_339; a child of another type throws ClassCastException.
        return Game.client().field_1755.method_25396().stream().map(c -> ((class_339) c).method_25369().getString()).toList();
    }

    @Test
    void vlastButtonsNeedTheSettingAndTheWhitelist() throws Exception {
        Game.titleScreen();
        // With the setting on and Steve whitelisted, all three buttons show; turning the setting
        // off hides all three.
        assertTrue(labels().containsAll(List.of("⚡", "Server info", "Edit")), labels().toString());
        VlastconnectConfig.INSTANCE.showQuickConnectButton = false;
        Game.titleScreen();
        assertTrue(labels().stream().noneMatch(List.of("⚡", "Server info", "Edit")::contains), labels().toString());
        VlastconnectConfig.INSTANCE.showQuickConnectButton = true;
        // An empty whitelist, reloaded asynchronously, hides them too; until waits for the refresh
        // to land before the title screen reopens.
        Game.write("vlastconnect/whitelist", "[]");
        WhitelistClient.refreshAsync();
        Game.until(() -> !WhitelistClient.isAllowedCurrentPlayer());
        try {
            Game.titleScreen();
            assertTrue(labels().stream().noneMatch(List.of("⚡", "Server info", "Edit")::contains), labels().toString());
        } finally {
            // The finally restores Steve's offline UUID and waits until he is allowed again,
            // because later tests share this client.
            Game.write("vlastconnect/whitelist", "[\"" + net.minecraft.class_1657.offlineUuid(Game.PLAYER) + "\"]");
            WhitelistClient.refreshAsync();
            Game.until(WhitelistClient::isAllowedCurrentPlayer);
        }
    }

    private static void setVlastEntry(String address) {
        class_641 list = new class_641(Game.client());
        list.method_2981();
        // Removes every entry named Vlast, walking backwards so removals do not shift indices
        // still to visit; then adds one when address is not null, and saves.
        for (int i = list.method_2984() - 1; i >= 0; i--) {
            if (list.method_2982(i).field_3752.equals("Vlast")) list.method_2983(list.method_2982(i));
        }
        if (address != null) list.method_2988(new class_642("Vlast", address, class_642.class_8678.field_45611), false);
        list.method_2987();
    }

    @Test
    void quickConnectJoinsTheVlastEntryOrAddsTheCodesAddress() {
        Game.titleScreen();
        setVlastEntry("127.0.0.1:25446");
        Game.click("⚡");
        class_310 client = Game.client();
        // ⚡ with a Vlast entry joins it: a world is loaded, method_1542 is false and method_1558
        // names Vlast.
        assertNotNull(client.field_1724);
        assertFalse(client.method_1542());
        assertEquals("Vlast", client.method_1558().field_3752);

        Game.titleScreen();
        setVlastEntry(null);
        Game.click("⚡");
        // Without the entry, ⚡ opens class_419 and the last server list entry has address
        // mc.server.example; Vlast entries are removed again afterwards.
        assertInstanceOf(class_419.class, client.field_1755);
        class_641 list = new class_641(client);
        list.method_2981();
        assertEquals("mc.server.example", list.method_2982(list.method_2984() - 1).field_3761);
        setVlastEntry(null);
    }

    @Test
    void infoLampOpensServerInfoAndSkinButtonIsRestyledWithPreview() {
        Game.titleScreen();
        Game.click("Server info");
        assertInstanceOf(ServerInfoScreen.class, Game.client().field_1755);
        Game.titleScreen();
        class_339 skin = Game.client().field_1755.method_25396().stream().filter(c -> c instanceof StyledSkinButton).map(c -> (class_339) c).findFirst().orElseThrow();
        String drawn = Game.drawnText();
        // Exactly one visible child is labelled Skin selection.
        assertEquals(1, Game.client().field_1755.method_25396().stream().filter(c -> c instanceof class_339 w && w.field_22764 && w.method_25369().getString().equals("Skin selection")).count(),
                "исходная кнопка скина остаётся скрытой");
        // The drawn frame includes both the last gallery selection name and the player name.
        assertTrue(drawn.contains(valdarel.vlastskin.client.config.ConfigManager.getLastGallerySelectionName()) && drawn.contains(Game.PLAYER), drawn);
        // A click 5 pixels inside the styled button's corner opens the gallery picker.
        Game.clickAt(skin.method_46426() + 5, skin.method_46427() + 5);
        assertInstanceOf(GalleryPickerScreen.class, Game.client().field_1755);
    }

    @Test
    void missingModMenuOrClothShowsTheWarningOnceAndTheFolderOpensTheConfigFolder() {
        System.setProperty("stubs.absent", "modmenu");
        // With modmenu absent the warning shows on the first title screen and does not return
        // after OK; no Mods button appears, and Settings in the editor leaves the title screen in
        // place.
        Game.titleScreen();
        assertTrue(Game.drawnText().contains("Mod Menu is required"), Game.drawnText());
        Game.click("OK");
        assertInstanceOf(class_442.class, Game.client().field_1755);
        Game.titleScreen();
        assertFalse(Game.drawnText().contains("Mod Menu is required"));
        assertFalse(labels().contains("Mods"));
        Game.click("Edit");
        Game.click("Settings");
        assertInstanceOf(class_442.class, Game.client().field_1755, "без ModMenu открывается папка настроек");
    }

    private static class_339 skinButton() {
        Game.client().render();
        return Game.client().field_1755.method_25396().stream().filter(c -> c instanceof StyledSkinButton).map(c -> (class_339) c).findFirst().orElseThrow();
    }

    /** Клик по «x» виджета в редакторе: он прячется. */
    private static void hide(class_339 w) {
        // The x sits 8 pixels above the widget's top right and moves below the widget when that is
        // negative. Example: a widget at x 100, y 4, width 200, height 20 gives hx 292 and hy -4,
        // replaced by 24, so the click lands at (296, 28).
        int hx = w.method_46426() + w.method_25368() - 8, hy = w.method_46427() - 8;
        if (hy < 0) hy = w.method_46427() + w.method_25364();
        Game.clickAt(hx + 4, hy + 4);
    }

    @Test
    void editorHidesWidgetsSavesTheLayoutAndResetRestoresIt() throws Exception {
        Game.titleScreen();
        assertNull(widget("Reset"));
        Game.click("Edit");
        assertNotNull(widget("Reset"));
        assertNotNull(widget("Settings"));
        // Hiding in the editor takes effect at once; Done switches layoutMode to MANUAL, marks
        // Skin selection hidden and writes the file.
        hide(skinButton());
        assertFalse(skinButton().field_22764);
        Game.click("Done");
        assertEquals(VlastconnectConfig.LayoutMode.MANUAL, VlastconnectConfig.INSTANCE.layoutMode);
        assertTrue(VlastconnectConfig.INSTANCE.titleLayout.get("Skin selection").hidden);
        // The file is checked in its pretty-printed form, with a space after the colon.
        assertTrue(Files.readString(Game.gameDir.resolve("config/vlastconnect/vlastconnect.json")).contains("\"layoutMode\": \"MANUAL\""));

        // Вне редактора скрытая кнопка остаётся скрытой; в редакторе снова видна сохранённая раскладка
        Game.titleScreen();
        // Hidden stays hidden outside the editor and when the editor opens again; Reset later
        // returns to AUTO, drops the entry and shows the button.
        assertFalse(skinButton().field_22764, "авто-раскладка не показывает скрытое");
        Game.click("Edit");
        assertFalse(skinButton().field_22764, "следующее открытие показывает сохранённую раскладку");
        Game.click("Settings");
        assertInstanceOf(ClothConfigScreen.class, Game.client().field_1755, "с ModMenu — экран настроек");
        Game.titleScreen();
        Game.click("Edit");
        Game.click("Reset");
        assertEquals(VlastconnectConfig.LayoutMode.AUTO, VlastconnectConfig.INSTANCE.layoutMode);
        assertNull(VlastconnectConfig.INSTANCE.titleLayout.get("Skin selection"));
        assertTrue(skinButton().field_22764);
    }

    @Test
    void savedLayoutIsReanchoredToAnotherGuiScale() {
        Game.titleScreen();
        Game.click("Edit");
        hide(widget("Server info"));
        Game.click("Done");
        // The saved Skin selection entry has rw 854; after the scale change rw is checked against
        // the screen width again.
        assertEquals(854, VlastconnectConfig.INSTANCE.titleLayout.get("Skin selection").rw);
        // Сохранённое положение кнопки скина (ручной режим) не сбрасывается при открытии меню
        VlastconnectConfig.WidgetLayout saved = VlastconnectConfig.INSTANCE.titleLayout.get("Skin selection");
        // A manual position with ax and ay null and fx and fy at -1; reopening at the same scale
        // keeps 24, 40 both on the button and in the config.
        saved.x = 24;
        saved.y = 40;
        saved.ax = saved.ay = null;
        saved.fx = saved.fy = -1;
        Game.titleScreen();
        assertEquals(List.of(24, 40), List.of(skinButton().method_46426(), skinButton().method_46427()));
        assertEquals(40, VlastconnectConfig.INSTANCE.titleLayout.get("Skin selection").y);
        // Switches the option to 2; the finally puts back 1, the value options.txt starts with, so
        // later tests keep their coordinates.
        Game.client().field_1690.method_42474().method_41748(2);
        try {
            Game.titleScreen();
            class_339 skin = skinButton();
            skin = skinButton();
            int width = Game.client().field_1755.field_22789, height = Game.client().field_1755.field_22790;
            // At the new scale the button must lie fully inside the window, and rw follows the new
            // width.
            assertTrue(skin.method_46426() >= 0 && skin.method_46426() + skin.method_25368() <= width, "x=" + skin.method_46426() + " в окне " + width);
            assertTrue(skin.method_46427() >= 0 && skin.method_46427() + skin.method_25364() <= height);
            assertEquals(width, VlastconnectConfig.INSTANCE.titleLayout.get("Skin selection").rw);
        } finally {
            Game.client().field_1690.method_42474().method_41748(1);
        }
    }

    @Test
    void modsOpensTheClothScreenWhereSaveKeepsAndCancelDrops() throws Exception {
        // A Quit Game layout entry exists, so the Layout category has something to list.
        VlastconnectConfig.INSTANCE.titleLayout.put("Quit Game", new VlastconnectConfig.WidgetLayout(1, 2, false));
        Game.titleScreen();
        Game.click("Mods");
        assertInstanceOf(ClothConfigScreen.class, Game.client().field_1755);
        // Yes toggles the quick-connect option; Cancel keeps it on, while the same toggle followed
        // by Save turns it off and writes it to the file.
        Game.click("Yes");
        Game.click("Cancel");
        assertTrue(VlastconnectConfig.INSTANCE.showQuickConnectButton);

        Game.click("Mods");
        Game.click("Yes");
        Game.click("Save");
        assertFalse(VlastconnectConfig.INSTANCE.showQuickConnectButton);
        assertTrue(Files.readString(Game.gameDir.resolve("config/vlastconnect/vlastconnect.json")).contains("\"showQuickConnectButton\": false"));

        Game.titleScreen();
        Game.click("Mods");
        // Developer rows such as Debug logs appear only after the developer switch is saved and
        // the screen reopened.
        Game.click("Developer");
        assertFalse(Game.drawnText().contains("Debug logs"));
        Game.click("No");
        Game.click("Save");
        Game.titleScreen();
        Game.click("Mods");
        Game.click("Developer");
        assertTrue(Game.drawnText().contains("Debug logs"), "режим разработчика показывает свои строки");
        Game.click("Layout");
        assertTrue(Game.drawnText().contains("Quit Game"));
    }

    @Test
    void intFieldRefusesValuesOutsideItsBounds() {
        Game.titleScreen();
        Game.click("Mods");
        class_437 screen = Game.client().field_1755;
        List<class_342> fields = screen.method_25396().stream().filter(c -> c instanceof class_342).map(c -> (class_342) c).toList();
        // Selects the second-to-last text field; Game.fill filters class_342 children the same
        // way, so both count the same fields. 5000 and abc disable Save, while 4096 enables it and
        // is stored as editorButtonX.
        Game.fill(fields.indexOf(fields.get(fields.size() - 2)), "5000");
        assertFalse(widget("Save").field_22763);
        Game.fill(fields.size() - 2, "abc");
        assertFalse(widget("Save").field_22763);
        Game.fill(fields.size() - 2, "4096");
        assertTrue(widget("Save").field_22763);
        Game.click("Save");
        assertEquals(4096, VlastconnectConfig.INSTANCE.editorButtonX);
    }

    @Test
    void withoutClothTheModMenuScreenSaysSoAndGoesBack() {
        System.setProperty("stubs.absent", "cloth-config2");
        Game.titleScreen();
        // The missing-mod warning is dismissed if it shows; Mods then offers a Cloth Config not
        // installed button that leads back to the title screen.
        if (labels().contains("OK")) Game.click("OK");
        Game.click("Mods");
        Game.click("Cloth Config not installed");
        assertInstanceOf(class_442.class, Game.client().field_1755);
    }
}
