/*
 * Drives real client screens the way a player would: the title-screen skin button, F6, the gallery
 * picker, the skin editor and the delete confirmation. It also checks that chosen skins reach the
 * integrated server, LAN guests and the renderer. Gallery tiles are located by tileX and tileY,
 * which repeat the picker's layout arithmetic. Tests click at fixed offsets inside a tile: +115
 * below the top selects, +140 edits, and (+85, +3) is the delete cross. The gallery and config are
 * shared between tests, so tests remove entries they add, and every test ends back on the title
 * screen.
 */
package valdarel.vlastskin;

import com.mojang.blaze3d.systems.RenderSystem;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_442;
import net.minecraft.class_742;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import valdarel.Game;
import valdarel.vlastskin.client.config.ConfigManager;
import valdarel.vlastskin.client.gui.DeleteConfirmScreen;
import valdarel.vlastskin.client.gui.GalleryPickerScreen;
import valdarel.vlastskin.client.gui.SkinEditScreen;
import valdarel.vlastskin.client.skin.ClientSkinManager;
import valdarel.vlastskin.network.payload.SkinResponsePayload;
import valdarel.vlastskin.network.payload.SkinUpdatePayload;
import valdarel.vlastskin.plugin.PluginIntegration;
import valdarel.vlastskin.skin.SkinData;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/** Клиент vlastskin: галерея, редактор, F6, синхронизация и отрисовка скинов, как их видит игрок. */
class SkinClientTest {
    /** Левый край плитки i галереи (6 плиток по 80 с зазором 14, по центру экрана). */
    private static int tileX(int i) {
        // The row is 6*80 + 5*14 = 550 wide and centred, and each tile steps 80 + 14 = 94.
        // Example: on a screen 854 wide, tile 0 starts at 427 - 275 = 152 and tile 2 starts at
        // 340.
        return Game.client().field_1755.field_22789 / 2 - (6 * 80 + 5 * 14) / 2 + i * 94;
    }

    private static int tileY() {
        // Centres a 100-high tile row, lifted by 20, but never above y = 20. Example: height 480
        // gives (380 / 2) - 20 = 170; height 100 gives -20, which is clamped to 20.
        return Math.max(20, (Game.client().field_1755.field_22790 - 100) / 2 - 20);
    }

    private static void addToGallery(String name, String url) {
        // Entries added this way have an empty second field and the default model.
        ConfigManager.saveToGallery(name, new SkinData(url, "", "default"));
    }

    private static class_742 seen(UUID uuid) {
        // Looks up the client-side copy of a player by UUID in the client world. If that player is
        // not loaded there, orElseThrow raises NoSuchElementException.
        return Game.client().field_1687.method_18456().stream().filter(p -> p.method_5667().equals(uuid)).findFirst().orElseThrow();
    }

    @AfterEach
    void backToTitle() {
        // Leaves the title screen open so the next test starts from a known screen whatever this
        // one opened.
        Game.titleScreen();
    }

    @Test
    void startupNamesTheFirstGalleryEntryAfterThePlayerAndResolvesItsSkin() {
        Game.titleScreen();
        // An empty gallery and an empty lastSkinUrl make startup behave as a first run. Firing
        // CLIENT_STARTED directly reruns the startup handlers without restarting the client.
        ConfigManager.listGalleryNames().forEach(ConfigManager::removeFromGallery);
        ConfigManager.get().lastSkinUrl = "";
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(Game.client());
        // The player name is resolved asynchronously, so the test waits until the Steve entry
        // exists and its texture has become an http URL.
        Game.until(() -> ConfigManager.getFromGallery("Steve") != null && ConfigManager.getFromGallery("Steve").getTexture().startsWith("http"));
        SkinData steve = ConfigManager.getFromGallery("Steve");
        assertEquals(Game.http.baseUrl() + "/textures/steve.png", steve.getTexture());
        assertEquals(Game.http.baseUrl() + "/textures/cape.png", steve.getCape());
        assertEquals("Steve", ConfigManager.getLastGallerySelectionName());
        // Startup also writes the config file to disk.
        assertTrue(Files.exists(Game.gameDir.resolve("config/vlastskin.json")));
    }

    @Test
    void skinButtonAndF6OpenTheGalleryOnTitleScreenAndInWorld() {
        Game.titleScreen();
        Game.click("Skin selection");
        assertInstanceOf(GalleryPickerScreen.class, Game.client().field_1755);
        Game.click("Close");
        assertInstanceOf(class_442.class, Game.client().field_1755);
        Game.key(GLFW.GLFW_KEY_F6);
        // One tick lets the key handler open the gallery.
        Game.ticks(1);
        assertInstanceOf(GalleryPickerScreen.class, Game.client().field_1755);

        Game.singleplayer();
        Game.key(GLFW.GLFW_KEY_F6);
        Game.ticks(1);
        assertInstanceOf(GalleryPickerScreen.class, Game.client().field_1755);
    }

    @Test
    void skinButtonFollowsTheConfig() {
        Game.titleScreen();
        class_339 button = (class_339) Game.client().field_1755.method_25396().stream()
                .filter(c -> ((class_339) c).method_25369().getString().equals("Skin selection")).findFirst().orElseThrow();
        // Default placement is 100 pixels from the right edge and 54 from the bottom.
        assertEquals(Game.client().field_1755.field_22789 - 100, button.method_46426());
        assertEquals(Game.client().field_1755.field_22790 - 54, button.method_46427());
        ConfigManager.get().skinButtonX = 10;
        // A Y of 5000 is far off-screen; the next assertions show it pulled back to height - 20,
        // while X 10 is kept as given.
        ConfigManager.get().skinButtonY = 5000;
        try {
            // Clearing the screen with no world loaded brings up a fresh title screen, whose init
            // reads the changed config.
            Game.client().method_1507(null);
            button = (class_339) Game.client().field_1755.method_25396().stream()
                    .filter(c -> ((class_339) c).method_25369().getString().equals("Skin selection")).findFirst().orElseThrow();
            assertEquals(10, button.method_46426());
            assertEquals(Game.client().field_1755.field_22790 - 20, button.method_46427());
            ConfigManager.get().showSkinButton = false;
            Game.client().method_1507(null);
            // Game.click fails with AssertionError when no widget has that label, which is how the
            // hidden button is detected.
            assertThrows(AssertionError.class, () -> Game.click("Skin selection"));
        } finally {
            // The finally block puts back the position and visibility values the other tests run
            // with.
            ConfigManager.get().skinButtonX = -1;
            ConfigManager.get().skinButtonY = -1;
            ConfigManager.get().showSkinButton = true;
        }
    }

    @Test
    void editorAddsAnEntryAndGallerySelectAppliesSendsAndRemembersIt() throws Exception {
        Game.singleplayer();
        // The guest is a second player on the integrated server, so a broadcast of the chosen skin
        // can be observed.
        class_3222 guest = Game.client().method_1576().addGuest("Alex");
        // The second colour is what the first-person arm pixel shows later in this test.
        String url = Game.skin("textures/red.png", 0xFFFF0000, 0xFF00FF00);
        Game.settle();
        Game.key(GLFW.GLFW_KEY_F6);
        Game.ticks(1);
        Game.click("Add");
        assertInstanceOf(SkinEditScreen.class, Game.client().field_1755);
        Game.fill(0, "Red");
        Game.fill(1, url);
        // The third field is left empty, so Red is saved without a cape.
        Game.fill(2, "");
        Game.click("Add");
        assertInstanceOf(GalleryPickerScreen.class, Game.client().field_1755);
        assertEquals(url, ConfigManager.getFromGallery("Red").getTexture());

        // Сначала запись с плащом (первая, Steve), затем Red без плаща
        UUID self = Game.client().field_1724.method_5667();
        // Tile 0 is clicked first because, as the assertion below requires, it has a cape.
        // Selecting Red afterwards then shows whether the cape is removed.
        Game.clickAt(tileX(0) + 40, tileY() + 115);
        Game.until(() -> ClientSkinManager.getCapeTexture(self) != null);
        // Lets the first selection finish before the second starts, so the two do not overlap.
        Game.settle();
        // A gallery name's list index is its tile index in the picker.
        int i = ConfigManager.listGalleryNames().indexOf("Red");
        Game.clickAt(tileX(i) + 40, tileY() + 115);
        // Several things must all hold before continuing. The server store must hold the red URL.
        // The client must have a loaded skin texture 64 wide. Pixel (9, 9) of that texture must be
        // the red colour.
        Game.until(() -> PluginIntegration.getPlayerSkin(self) != null && PluginIntegration.getPlayerSkin(self).contains("red.png")
                && ClientSkinManager.getSkinTexture(self) != null
                && Game.client().method_1531().image(ClientSkinManager.getSkinTexture(self)).image().getWidth() == 64
                && Game.client().method_1531().image(ClientSkinManager.getSkinTexture(self)).image().getRGB(9, 9) == 0xFFFF0000);
        assertEquals("Red", ConfigManager.getLastGallerySelectionName());
        assertEquals(url, ConfigManager.get().lastSkinUrl);
        // The guest must have received a SkinUpdatePayload for the red skin, which shows the
        // selection went through the server to other players.
        assertTrue(guest.field_13987.received.stream().anyMatch(p -> p instanceof SkinUpdatePayload u && u.skinData().contains("red.png")));

        // Своя рука в первом лице рисуется своим скином
        BufferedImage frame = renderWorld();
        // The last texture bound in the frame must be the player's own skin, which shows the
        // first-person hand used it.
        assertEquals(ClientSkinManager.getSkinTexture(self), RenderSystem.getShaderTexture(0));
        // Probes 60 pixels in from the right and 40 up from the bottom, where the arm is drawn.
        // The pixel must match the image's second colour.
        assertEquals(0xFF00FF00, frame.getRGB(frame.getWidth() - 60, frame.getHeight() - 40));

        // Плащ снят и при следующем входе не возвращается
        assertEquals("", ConfigManager.get().lastCapeUrl);
        Game.titleScreen();
        Game.singleplayer();
        Game.settle();
        assertNull(ClientSkinManager.getCapeTexture(self));
    }

    @Test
    void editOpensTheEntryAndTheRedCrossAsksBeforeDeleting() {
        Game.titleScreen();
        addToGallery("Doomed", Game.http.baseUrl() + "/textures/steve.png");
        Game.key(GLFW.GLFW_KEY_F6);
        Game.ticks(1);
        int i = ConfigManager.listGalleryNames().indexOf("Doomed");
        Game.clickAt(tileX(i) + 40, tileY() + 140);
        assertInstanceOf(SkinEditScreen.class, Game.client().field_1755);
        // The editor's first child is the name field, filled from the entry being edited.
        assertEquals("Doomed", ((class_342) Game.client().field_1755.method_25396().get(0)).method_1882());
        Game.click("Cancel");

        // Новое имя и ник игрока: пока ник ищется, прежняя запись остаётся в галерее
        Game.clickAt(tileX(i) + 40, tileY() + 140);
        Game.fill(0, "Renamed");
        // Saving a player name instead of a URL starts a lookup. The rename is completed only when
        // that lookup answers.
        Game.fill(1, Game.PLAYER);
        Game.click("Save");
        assertNotNull(ConfigManager.getFromGallery("Doomed"), "до ответа поиска запись не теряется");
        Game.until(() -> ConfigManager.getFromGallery("Renamed") != null);
        assertNull(ConfigManager.getFromGallery("Doomed"));
        ConfigManager.removeFromGallery("Renamed");
        // Re-adds the entry so the delete flow can be tested on a fresh gallery screen.
        addToGallery("Doomed", Game.http.baseUrl() + "/textures/steve.png");
        Game.key(GLFW.GLFW_KEY_F6);
        Game.ticks(1);
        i = ConfigManager.listGalleryNames().indexOf("Doomed");

        // (+85, +3) is the red cross near the tile's top-right corner. It opens a confirmation
        // instead of deleting at once.
        Game.clickAt(tileX(i) + 85, tileY() + 3);
        assertInstanceOf(DeleteConfirmScreen.class, Game.client().field_1755);
        Game.click("Нет");
        assertNotNull(ConfigManager.getFromGallery("Doomed"));
        Game.clickAt(tileX(i) + 85, tileY() + 3);
        Game.click("Да");
        assertInstanceOf(GalleryPickerScreen.class, Game.client().field_1755);
        assertNull(ConfigManager.getFromGallery("Doomed"));
        // Reloading from disk shows the deletion was also saved, not only removed from memory.
        ConfigManager.load();
        assertNull(ConfigManager.getFromGallery("Doomed"));
    }

    @Test
    void deleteConfirmationCancelsItselfAfterTenSeconds() throws Exception {
        Game.titleScreen();
        addToGallery("Kept", Game.http.baseUrl() + "/textures/steve.png");
        Game.key(GLFW.GLFW_KEY_F6);
        Game.ticks(1);
        Game.clickAt(tileX(ConfigManager.listGalleryNames().indexOf("Kept")) + 85, tileY() + 3);
        assertInstanceOf(DeleteConfirmScreen.class, Game.client().field_1755);
        // Waits up to 11 real seconds and renders once a second so the screen can check its timer.
        // The loop stops early once the screen has changed.
        for (int s = 0; s < 11 && Game.client().field_1755 instanceof DeleteConfirmScreen; s++) {
            Thread.sleep(1000);
            Game.client().render();
        }
        assertInstanceOf(GalleryPickerScreen.class, Game.client().field_1755);
        // A timed-out confirmation returns to the gallery and keeps the entry.
        assertNotNull(ConfigManager.getFromGallery("Kept"));
        ConfigManager.removeFromGallery("Kept");
    }

    private static String editorError() throws Exception {
        // Reads the editor's private error text by reflection. If the field is renamed,
        // getDeclaredField throws NoSuchFieldException.
        Field error = SkinEditScreen.class.getDeclaredField("errorMessage");
        error.setAccessible(true);
        return ((net.minecraft.class_2561) error.get(Game.client().field_1755)).getString();
    }

    @Test
    void editorRefusesEmptyNameEmptySkinAndTakenName() throws Exception {
        Game.titleScreen();
        // An editor built with null opens in add mode, which is why its confirm button is labelled
        // Add.
        Game.client().method_1507(new SkinEditScreen(null));
        int before = ConfigManager.listGalleryNames().size();
        Game.fill(0, "");
        Game.fill(1, "http://127.0.0.1/x.png");
        Game.click("Add");
        assertEquals("Enter a name for the skin", editorError());
        Game.fill(0, "Fresh");
        Game.fill(1, "");
        Game.click("Add");
        assertEquals("Enter a skin URL or a player name", editorError());
        // Steve is expected to already be in the gallery, so this name is taken.
        Game.fill(0, "Steve");
        Game.fill(1, "http://127.0.0.1/x.png");
        Game.click("Add");
        assertEquals("A skin with this name already exists", editorError());
        assertInstanceOf(SkinEditScreen.class, Game.client().field_1755);
        // None of the three refused attempts may add an entry.
        assertEquals(before, ConfigManager.listGalleryNames().size());
    }

    private static BufferedImage renderWorld() {
        class_310 client = Game.client();
        // Clearing the screen before rendering means the frame shows the world, not a GUI.
        client.method_1507(null);
        return client.render();
    }

    @Test
    void othersAreDrawnWithTheirCustomSkinAndCapeAndResetClearsIt() throws Exception {
        Game.singleplayer();
        class_310 client = Game.client();
        class_3222 alex = client.method_1576().addGuest("Alex");
        class_3222 bob = client.method_1576().addGuest("Bob");
        Game.ticks(1);
        SkinData data = new SkinData(Game.skin("textures/alex.png", 0xFF123456, 0xFF654321), "", "slim");
        data.setCape(Game.http.baseUrl() + "/textures/cape.png");
        // The server sends Alex's skin and cape to this client, as it would for any other player.
        ServerPlayNetworking.send(client.method_1562().serverPlayer(), new SkinUpdatePayload(alex.method_5667(), data.toJson()));
        Game.until(() -> ClientSkinManager.getSkinTexture(alex.method_5667()) != null && ClientSkinManager.getCapeTexture(alex.method_5667()) != null);

        class_742 alexSeen = seen(alex.method_5667());
        class_742 bobSeen = seen(bob.method_5667());
        var dispatcher = client.method_1561();
        assertEquals(ClientSkinManager.getSkinTexture(alex.method_5667()), dispatcher.method_3953(alexSeen).method_4216(alexSeen));
        // Bob has no custom skin, so his renderer keeps the vanilla slim default texture.
        assertEquals(class_2960.method_60655("minecraft", "textures/entity/player/slim/makena.png"), dispatcher.method_3953(bobSeen).method_4216(bobSeen));
        // Вне отрисовки игрока (список игроков, головы) чужие текстуры не подменяются своим скином
        ClientSkinManager.CURRENT_RENDER_PLAYER.remove();
        assertEquals(class_2960.method_60655("minecraft", "textures/entity/player/slim/makena.png"), bobSeen.method_52814().comp_1626());

        // Alex первый, Bob второй: лица по 24 пикселя над точкой (40 + 70k, 3/4 высоты), метка плаща справа от Alex
        BufferedImage frame = renderWorld();
        // Example for a 480-high frame: ground is 360, the face probe is at y 276, and the cape
        // probe is at y 300, 30 pixels right of the face.
        int ground = (int) (frame.getHeight() * 0.75);
        int alexX = client.field_1687.method_18456().indexOf(alexSeen) < client.field_1687.method_18456().indexOf(bobSeen) ? 40 : 110;
        int bobX = alexX == 40 ? 110 : 40;
        assertEquals(0xFF123456, frame.getRGB(alexX, ground - 84));
        assertEquals(Game.CAPE, frame.getRGB(alexX + 30, ground - 60));
        assertEquals(0xFF8A8A8A, frame.getRGB(bobX, ground - 84));
        assertNotEquals(Game.CAPE, frame.getRGB(bobX + 30, ground - 60));
        // Alex's slim model must reach the renderer as thin arms.
        assertTrue(dispatcher.method_3953(alexSeen).model().thinArms);

        // The reset runs as Alex on the server; two ticks let the resulting update reach the
        // client.
        client.method_1576().runCommand(alex, "skin reset");
        Game.ticks(2);
        assertNull(ClientSkinManager.getSkinTexture(alex.method_5667()));
        assertNull(ClientSkinManager.getCapeTexture(alex.method_5667()));
        // After reset the player is no longer treated as slim.
        assertFalse(ClientSkinManager.isSlim(alex.method_5667()));
    }

    @Test
    void aPlayerWithoutOwnSkinIsDrawnWithHisRenderersModelAfterOneWithIt() throws Exception {
        Game.singleplayer();
        class_310 client = Game.client();
        class_3222 dan = client.method_1576().addGuest("Dan");
        class_3222 eve = client.method_1576().addGuest("Eve");
        Game.ticks(1);
        // У обоих ванильная тонкая модель; у Dan свой широкий скин, у Eve своего нет, и её рисуют после него
        ServerPlayNetworking.send(client.method_1562().serverPlayer(), new SkinUpdatePayload(dan.method_5667(),
                new SkinData(Game.skin("textures/dan.png", 0xFF112233, 0xFF332211), "", "default").toJson()));
        Game.until(() -> ClientSkinManager.getSkinTexture(dan.method_5667()) != null);
        // Dan is drawn with a wide custom model first. Eve, who has no custom skin, must still get
        // her own renderer's thin-arm model afterwards.
        renderWorld();
        assertTrue(client.method_1561().method_3953(seen(eve.method_5667())).model().thinArms);
    }

    @Test
    void fortyTicksAfterJoiningTheClientAsksForOthersSkinsTwoATick() {
        Game.titleScreen();
        Game.singleplayer();
        class_310 client = Game.client();
        for (String name : new String[]{"G1", "G2", "G3"}) {
            class_3222 g = client.method_1576().addGuest(name);
            // The skins go straight into the server store without any update being sent, so only
            // the client's own requests can bring them in.
            PluginIntegration.savePlayerSkin(g.method_5667(), new SkinData("http://127.0.0.1/" + name + ".png", "", "default").toJson());
        }
        var received = client.method_1562().serverPlayer().field_13987.received;
        // Counts skin responses that have arrived on this client's connection.
        java.util.function.LongSupplier responses = () -> received.stream().filter(p -> p instanceof SkinResponsePayload).count();
        Game.ticks(40);
        // No request is made during the first 40 ticks after joining.
        assertEquals(0, responses.getAsLong());
        // Steps at most 5 more ticks until the first responses appear.
        for (int t = 0; t < 5 && responses.getAsLong() == 0; t++) Game.ticks(1);
        // The first batch holds two answers and the third arrives one tick later, matching two
        // requests per tick for three guests.
        assertEquals(2, responses.getAsLong());
        Game.ticks(1);
        assertEquals(3, responses.getAsLong());
    }
}
