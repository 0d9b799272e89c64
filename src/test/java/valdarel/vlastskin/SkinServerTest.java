/*
 * Exercises /skin and skin synchronization on the integrated server. Each test joins singleplayer
 * and records this client's UUID before it runs, then presses Escape afterwards. Guests are added
 * to the server, and the packets sent to them are read back from their connection's received list.
 * The server-side store is read and written through PluginIntegration.
 */
package valdarel.vlastskin;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import valdarel.Game;
import valdarel.vlastskin.network.payload.SkinRequestPayload;
import valdarel.vlastskin.network.payload.SkinResponsePayload;
import valdarel.vlastskin.network.payload.SkinUpdateC2SPayload;
import valdarel.vlastskin.network.payload.SkinUpdatePayload;
import valdarel.vlastskin.plugin.PluginIntegration;
import valdarel.vlastskin.skin.SkinData;

import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/** /skin и синхронизация скинов на встроенном сервере: игрок этого клиента и LAN-гости. */
class SkinServerTest {
    /**
     * Set anew before each test by join().
     */
    private UUID self;

    @BeforeEach
    void join() {
        Game.singleplayer();
        self = Game.client().field_1724.method_5667();
    }

    @AfterEach
    void leave() {
        // Escape ends the session. serverStopClearsTheStore shows the same key stopping the server
        // and clearing the store.
        Game.key(GLFW.GLFW_KEY_ESCAPE);
    }

    private static class_3222 guest(String name) {
        return Game.client().method_1576().addGuest(name);
    }

    private static <T> List<T> received(class_3222 player, Class<T> type) {
        // Keeps only the packets of the given type from everything this player's connection has
        // received, in order.
        return player.field_13987.received.stream().filter(type::isInstance).map(type::cast).toList();
    }

    @Test
    void skinSetReachesGuestsNowAndLaterJoinersAfterSixtyTicks() {
        class_3222 online = guest("Alex");
        // The space in the URL stays in the texture because the argument takes the rest of the
        // line.
        Game.chat("/skin set http://127.0.0.1/skins/a b.png");
        assertEquals("Skin set successfully", Game.lastChat());
        assertEquals("http://127.0.0.1/skins/a b.png", SkinData.fromJson(PluginIntegration.getPlayerSkin(self)).getTexture());
        List<SkinUpdatePayload> updates = received(online, SkinUpdatePayload.class);
        // An online guest gets exactly one update, about this player.
        assertEquals(1, updates.size());
        assertEquals(self, updates.get(0).playerUuid());

        class_3222 later = guest("Bob");
        // At 59 ticks a player who joined later has still been sent nothing. By 62 ticks exactly
        // one response about this player has arrived.
        Game.ticks(59);
        assertTrue(received(later, SkinResponsePayload.class).isEmpty());
        Game.ticks(3);
        List<SkinResponsePayload> responses = received(later, SkinResponsePayload.class);
        assertEquals(1, responses.size());
        assertEquals(self, responses.get(0).targetPlayer());
        assertTrue(responses.get(0).skinData().contains("a b.png"));
    }

    @Test
    void skinResetClearsStoreAndSendsEmptyUpdate() {
        Game.chat("/skin set http://127.0.0.1/skins/a.png");
        class_3222 online = guest("Alex");
        Game.chat("/skin reset");
        assertEquals("Skin reset to default", Game.lastChat());
        assertNull(PluginIntegration.getPlayerSkin(self));
        // Reset still sends an update, with empty skin data, rather than sending nothing.
        assertEquals("", received(online, SkinUpdatePayload.class).get(0).skinData());

        class_3222 later = guest("Bob");
        Game.ticks(65);
        // A later joiner gets no response about this player, because the store is empty after the
        // reset.
        assertTrue(received(later, SkinResponsePayload.class).stream().noneMatch(r -> r.targetPlayer().equals(self)));
    }

    @Test
    void skinListShowsTitle() {
        Game.chat("/skin list");
        assertEquals("Available skins:", Game.lastChat());
    }

    @Test
    void unknownSubcommandOrMissingUrlIsAnErrorAndStoresNothing() {
        Game.chat("/skin foo");
        // The chat text is passed as the failure message so a mismatch shows what was actually
        // printed.
        assertTrue(Game.lastChat().startsWith("Unknown or incomplete command"), Game.lastChat());
        Game.chat("/skin set");
        assertTrue(Game.lastChat().startsWith("Unknown or incomplete command"), Game.lastChat());
        // Neither failed command stores a skin.
        assertNull(PluginIntegration.getPlayerSkin(self));
    }

    @Test
    void clientSkinUpdateIsStoredAndBroadcastToOthersOnly() {
        class_3222 alex = guest("Alex");
        class_3222 bob = guest("Bob");
        class_3222 me = Game.client().method_1562().serverPlayer();
        SkinData data = new SkinData("http://127.0.0.1/skins/c.png", "", "slim");
        ClientPlayNetworking.send(new SkinUpdateC2SPayload(data.toJson()));
        Game.ticks(2);
        assertEquals("slim", SkinData.fromJson(PluginIntegration.getPlayerSkin(self)).getModel());
        assertEquals(self, received(alex, SkinUpdatePayload.class).get(0).playerUuid());
        assertEquals(1, received(bob, SkinUpdatePayload.class).size());
        // The sender is left out of the broadcast: each other guest gets the update, but this
        // player's own connection gets none.
        assertTrue(received(me, SkinUpdatePayload.class).isEmpty());
    }

    @Test
    void skinRequestIsAnsweredToTheAskerOnly() {
        class_3222 alex = guest("Alex");
        PluginIntegration.savePlayerSkin(alex.method_5667(), new SkinData("http://127.0.0.1/skins/alex.png", "", "default").toJson());
        class_3222 me = Game.client().method_1562().serverPlayer();
        ClientPlayNetworking.send(new SkinRequestPayload(alex.method_5667()));
        Game.ticks(2);
        List<SkinResponsePayload> responses = received(me, SkinResponsePayload.class);
        assertEquals(1, responses.size());
        assertEquals(alex.method_5667(), responses.get(0).targetPlayer());
        // The response goes only to the player who asked, not to the player it describes.
        assertTrue(received(alex, SkinResponsePayload.class).isEmpty());
    }

    @Test
    void newSkinWithoutCapeDropsTheOldCape() {
        SkinData caped = new SkinData("http://127.0.0.1/skins/a.png", "", "default");
        caped.setCape("http://127.0.0.1/capes/c.png");
        ClientPlayNetworking.send(new SkinUpdateC2SPayload(caped.toJson()));
        // The second update has no cape, so the cape stored by the first one is cleared to an
        // empty string.
        ClientPlayNetworking.send(new SkinUpdateC2SPayload(new SkinData("http://127.0.0.1/skins/b.png", "", "default").toJson()));
        Game.ticks(2);
        assertEquals("", SkinData.fromJson(PluginIntegration.getPlayerSkin(self)).getCape());
    }

    @Test
    void serverStopClearsTheStore() {
        Game.chat("/skin set http://127.0.0.1/skins/a.png");
        // Stopping the server by leaving must empty the whole store, not just this player's entry.
        Game.key(GLFW.GLFW_KEY_ESCAPE);
        assertTrue(PluginIntegration.getAllPlayerSkins().isEmpty());
    }

    @Test
    void unregisteredPayloadDropsTheConnection() {
        class_3222 alex = guest("Alex");
        // A local payload type under a vlastskin id that no registry has registered.
        record Unknown() implements class_8710 {
            public class_9154<? extends class_8710> method_56479() {
                return new class_9154<>(net.minecraft.class_2960.method_60655("vlastskin", "unknown"));
            }
        }
        net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.send(alex, new Unknown());
        // Sending it disconnects the guest and removes him from the server's player list.
        assertFalse(alex.field_13987.isConnected());
        assertNull(Game.client().method_1576().method_3760().method_14602(alex.method_5667()));
    }
}
