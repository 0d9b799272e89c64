/*
 * Checks client-side skin rules on a running client: which texture sources TextureLoader accepts
 * or refuses, how a player name becomes a skin URL, and whether gallery entries and config flags
 * survive a reload from disk. The load helper starts an asynchronous load under its own id, lets
 * the client settle, and reads the texture size only if the completion callback fired. Each case
 * therefore ends as either a size pair or null. Every test calls Game.client() before it touches
 * the loader or the config.
 */
package valdarel.vlastskin;

import net.minecraft.class_2960;
import org.junit.jupiter.api.Test;
import valdarel.Game;
import valdarel.vlastskin.client.config.ConfigManager;
import valdarel.vlastskin.client.util.TextureLoader;
import valdarel.vlastskin.skin.SkinData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.*;

/** Правила клиента vlastskin: источники текстур, поиск скина по нику, конфиг между запусками. */
class SkinClientRulesTest {
    /** Размер загруженной текстуры или null, если источник отвергнут (ждём секунду, как игрок). */
    private static int[] load(String source, String name) {
        // The name suffix gives each case its own texture id, so a size read here belongs to this
        // load and not to an earlier case.
        class_2960 id = class_2960.method_60655("vlastskin", "rules_" + name);
        AtomicBoolean loaded = new AtomicBoolean();
        TextureLoader.loadSkinTextureAsync(source, id, false, () -> loaded.set(true));
        Game.settle();
        // The flag is set only by the callback, so a refused or failed source returns null instead
        // of reading a size.
        return loaded.get() ? TextureLoader.getTextureSize(id) : null;
    }

    @Test
    void textureSourcesDataFileResourceHttpAndABareNameRefused() throws Exception {
        Game.client();
        // The same generated PNG is used twice: once by its served URL and once straight from disk
        // under httpRoot. Every accepted form should therefore report the same 64x64 size.
        String url = Game.skin("textures/rules.png", 0xFF010203, 0xFF040506);
        Path file = Game.httpRoot.resolve("textures/rules.png");
        // Inline source: the raw file bytes, base64-encoded behind a data:image/png prefix.
        String data = "data:image/png;base64," + Base64.getEncoder().encodeToString(Files.readAllBytes(file));
        assertArrayEquals(new int[]{64, 64}, load(data, "data"));
        assertArrayEquals(new int[]{64, 64}, load(file.toString(), "file"));
        assertArrayEquals(new int[]{64, 64}, load("file:" + file, "file_uri"));
        assertArrayEquals(new int[]{64, 64}, load("vlastskin:standart.png", "resource"));
        assertArrayEquals(new int[]{64, 64}, load(url, "http"));
        // The texture loader refuses a bare player name. It also refuses a URL whose file the test
        // server does not have (next line).
        assertNull(load("Notch", "name"));
        assertNull(load(Game.http.baseUrl() + "/textures/none.png", "missing"));
    }

    @Test
    void playerNamesResolveThroughMojangOrFallBackToTheDefaultSkin() {
        Game.client();
        AtomicReference<String> known = new AtomicReference<>();
        AtomicReference<String> unknown = new AtomicReference<>();
        TextureLoader.resolvePlayerNameToSkinUrlAsync("Steve", known::set);
        TextureLoader.resolvePlayerNameToSkinUrlAsync("Nobody", unknown::set);
        // Both lookups answer through callbacks on other threads, so the test waits until both
        // references are filled before it asserts.
        Game.until(() -> known.get() != null && unknown.get() != null);
        assertEquals(Game.http.baseUrl() + "/textures/steve.png", known.get());
        // An unknown name does not produce null; it falls back to the bundled default skin
        // resource id.
        assertEquals("vlastskin:standart.png", unknown.get());
    }

    @Test
    void galleryIsKeptAcrossARestart() throws Exception {
        Game.client();
        SkinData data = new SkinData("http://127.0.0.1/kept.png", "", "slim");
        data.setCape("http://127.0.0.1/cape.png");
        ConfigManager.saveToGallery("Kept across restart", data);
        Path file = Game.gameDir.resolve("config/vlastskin.json");
        // Editing the saved JSON text simulates a change made between runs. The replace only
        // matches if saveToGallery wrote the flag with exactly this spacing. If it did not, the
        // file is left unchanged and the flag assertion fails.
        Files.writeString(file, Files.readString(file).replace("\"showSkinButton\": true", "\"showSkinButton\": false"));
        ConfigManager.load();
        try {
            SkinData read = ConfigManager.getFromGallery("Kept across restart");
            assertEquals("slim", read.getModel());
            assertEquals("http://127.0.0.1/cape.png", read.getCape());
            assertFalse(ConfigManager.get().showSkinButton);
        } finally {
            // Restores the flag and drops the entry so later tests start from the usual config.
            ConfigManager.get().showSkinButton = true;
            ConfigManager.removeFromGallery("Kept across restart");
        }
    }
}
