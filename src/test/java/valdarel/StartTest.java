/*
 * Walks the shared client through title screen, singleplayer, Escape back to the title screen and
 * Quit Game, and separately runs data generation into a temporary directory.
 */
package valdarel;

import net.fabricmc.fabric.api.datagen.v1.FabricDataGenerator;
import net.minecraft.class_339;
import net.minecraft.class_442;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Запуск программы: главное меню, одиночная игра, выход из мира, выход из игры; генерация данных. */
class StartTest {
    @Test
    void titleScreenSingleplayerEscAndQuit() {
        var client = Game.client();
        // The client's class is loaded by a loader whose simple name is HostClassLoader.
        assertEquals("HostClassLoader", client.getClass().getClassLoader().getClass().getSimpleName());
        assertInstanceOf(class_442.class, client.field_1755);
        List<String> labels = client.field_1755.method_25396().stream().map(c -> ((class_339) c).method_25369().getString()).toList();
        assertTrue(labels.containsAll(List.of("Singleplayer", "Multiplayer", "Minecraft Realms", "Options...", "Quit Game", "Language...", "Accessibility Settings...")), labels.toString());
        client.render();

        Game.click("Singleplayer");
        assertNotNull(client.field_1724);
        assertNull(client.field_1755);
        // The server side of the world knows the client player: method_1576's player list returns
        // an entry for its UUID.
        assertNotNull(client.method_1576().method_3760().method_14602(client.field_1724.method_5667()));
        Game.key(GLFW.GLFW_KEY_ESCAPE);
        assertNull(client.field_1724);
        assertInstanceOf(class_442.class, client.field_1755);

        Game.click("Quit Game");
        // Quit Game stops the shared client, which Game.client() still returns afterwards.
        assertFalse(client.isRunning());
    }

    @Test
    void datagenRunsBothEntrypointsAndCreatesTheirPacks() throws Exception {
        Path out = Files.createTempDirectory("vlast-datagen").resolve("generated");
        List<FabricDataGenerator> generators = Main.runDatagen(out);
        // Two datagen entrypoints, each with exactly one pack.
        assertEquals(2, generators.size());
        generators.forEach(g -> assertEquals(1, g.packs.size()));
        assertTrue(Files.isDirectory(out));
    }
}
