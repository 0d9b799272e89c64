/*
 * Checks the rules vlastconnect's client keeps on edge input. The whitelist answer follows the
 * last fetched list and turns to no when the fetch fails, and a player off the list gets no server
 * entry, no pack and no chat send. Config survives a save and reload, and partial status and chat
 * JSON still render. Payload codecs round-trip and reject an oversized message, the update check
 * picks the highest release, and a cancelled or failed pack download leaves no file. Tests write
 * files under Game's HTTP root for the client code to fetch, and after each test the default
 * whitelist is restored so the next one starts allowed.
 */
package valdarel.vlastconnect;

import io.netty.buffer.Unpooled;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.minecraft.class_310;
import net.minecraft.class_641;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import valdarel.Game;
import valdarel.vlastconnect.client.NotificationManager;
import valdarel.vlastconnect.client.VlastResourcePackManager;
import valdarel.vlastconnect.client.VlastconnectClient;
import valdarel.vlastconnect.client.VlastconnectConfig;
import valdarel.vlastconnect.client.WhitelistClient;
import valdarel.vlastconnect.client.ui.ResourcePackScreen;
import valdarel.vlastconnect.client.ui.ServerInfoScreen;
import valdarel.vlastconnect.client.ui.UpdateAvailableScreen;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

/** Правила, на которых стоят задачи vlastconnect. */
class VlastconnectRulesTest {
    /**
     * Whitelist JSON holding only Game.PLAYER's offline UUID in its usual dashed form; restore()
     * writes it back after every test.
     */
    private static final String WHITELIST = "[\"" + net.minecraft.class_1657.offlineUuid(Game.PLAYER) + "\"]";

    @AfterEach
    void restore() throws Exception {
        // The file is written before the refresh, and the wait holds until the answer is yes, so a
        // test that left the list empty or deleted cannot make the next one see a denied player.
        Game.write("vlastconnect/whitelist", WHITELIST);
        WhitelistClient.refreshAsync();
        Game.until(WhitelistClient::isAllowedCurrentPlayer);
        Game.titleScreen();
    }

    private static void whitelist(String content) throws Exception {
        // A null content deletes the served file so the next fetch fails, which is how the failure
        // case is made; anything else is served as is. settle() then gives the async refresh time
        // to land before the caller asserts.
        if (content == null) Files.deleteIfExists(Game.httpRoot.resolve("vlastconnect/whitelist"));
        else Game.write("vlastconnect/whitelist", content);
        WhitelistClient.refreshAsync();
        Game.settle();
    }

    @Test
    void whitelistAnswersFromTheLastListAndNoWhenTheFetchFails() throws Exception {
        Game.client();
        // The same UUID with its dashes removed and upper-cased must still get a yes, so the check
        // matches the UUID value and not its exact text.
        whitelist("[\"" + net.minecraft.class_1657.offlineUuid(Game.PLAYER).toString().replace("-", "").toUpperCase() + "\"]");
        assertTrue(WhitelistClient.isAllowedCurrentPlayer());
        // An all-zero UUID replaces the player's own, so the no must come from the latest list
        // rather than from the earlier yes.
        whitelist("[\"00000000-0000-0000-0000-000000000000\"]");
        assertFalse(WhitelistClient.isAllowedCurrentPlayer());
        whitelist(WHITELIST);
        assertTrue(WhitelistClient.isAllowedCurrentPlayer());
        // With the file gone the fetch fails, and the answer must turn to no instead of keeping
        // the yes from the list before.
        whitelist(null);
        assertFalse(WhitelistClient.isAllowedCurrentPlayer());
    }

    @Test
    void aPlayerOffTheWhitelistGetsNoServerNoPackAndNoChatSend() throws Exception {
        Game.titleScreen();
        Game.settle(); // фоновое добавление сервера от прежних стартов успевает закончиться
        var list = new class_641(Game.client());
        list.method_2981();
        // Walks from the last index down to 0, so each removal never shifts an index still to be
        // visited; the emptied list is then saved.
        for (int i = list.method_2984() - 1; i >= 0; i--) list.method_2983(list.method_2982(i));
        list.method_2987();
        // Any pack download still running is allowed to end first, so it cannot write
        // vlast_all.zip again after the delete below.
        Game.until(() -> !VlastResourcePackManager.getDownloadProgress().isDownloading);
        Files.deleteIfExists(Game.gameDir.resolve("resourcepacks/vlast_all.zip"));
        // A listing and its zip are served so the startup auto-download would have something to
        // fetch; the empty list [] then puts the player off the whitelist.
        Game.write("vlastconnect/resourcepacks", "[{\"name\":\"vlast_all.zip\",\"size\":200,\"lastModified\":1,\"downloadUrl\":\"/vlastconnect/resourcepack/vlast_all.zip\"}]");
        Game.zip("vlastconnect/resourcepack/vlast_all.zip", "Vlast");
        whitelist("[]");
        VlastconnectConfig.INSTANCE.autoDownloadResourcePack = true;
        try {
            // CLIENT_STARTED is fired by hand to rerun the startup work; with
            // autoDownloadResourcePack on, only the whitelist can keep the server entry and the
            // pack from appearing.
            ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(Game.client());
            Game.settle();
            list.method_2981();
            // The failure message names the first leftover entry's two fields, so a failure shows
            // which server got added.
            assertEquals(0, list.method_2984(), list.method_2984() > 0 ? list.method_2982(0).field_3752 + "=" + list.method_2982(0).field_3761 : "");
            assertFalse(Files.exists(Game.gameDir.resolve("resourcepacks/vlast_all.zip")));
            Game.multiplayer();
            assertFalse(VlastconnectClient.sendChatMessageSafe("нельзя"));
        } finally {
            // Reset in finally so the auto-download flag cannot leak into later tests.
            VlastconnectConfig.INSTANCE.autoDownloadResourcePack = false;
        }
    }

    @Test
    void configIsKeptAcrossARestart() {
        Game.client();
        // A string, an enum and a titleLayout map entry are set, so a save or load that drops any
        // of the three kinds fails the test.
        VlastconnectConfig.INSTANCE.autoAddedServerName = "Мой Vlast";
        VlastconnectConfig.INSTANCE.playerListMode = VlastconnectConfig.PlayerListMode.DEBUG;
        VlastconnectConfig.INSTANCE.titleLayout.put("quick", new VlastconnectConfig.WidgetLayout(12, 34, true));
        VlastconnectConfig.save();
        // A fresh instance before load() makes the checked values come from the saved file, not
        // from the object still in memory.
        VlastconnectConfig.INSTANCE = new VlastconnectConfig();
        VlastconnectConfig.load();
        try {
            assertEquals("Мой Vlast", VlastconnectConfig.INSTANCE.autoAddedServerName);
            assertEquals(VlastconnectConfig.PlayerListMode.DEBUG, VlastconnectConfig.INSTANCE.playerListMode);
            VlastconnectConfig.WidgetLayout quick = VlastconnectConfig.INSTANCE.titleLayout.get("quick");
            assertEquals(34, quick.y);
            assertTrue(quick.hidden);
            // The layout was built from (12, 34, true) and fx was never given, so after the reload
            // fx must be -1.0.
            assertEquals(-1.0, quick.fx);
        } finally {
            // Saving a fresh config in finally leaves defaults on disk for later tests.
            VlastconnectConfig.INSTANCE = new VlastconnectConfig();
            VlastconnectConfig.save();
        }
    }

    @Test
    void statusAndChatJsonWithMissingFieldsStillShow() throws Exception {
        Game.titleScreen();
        // players holds an empty object and a bare number, and there is no playersOnline; the chat
        // list holds a message with no sender, an entry with no message and a bare number.
        Game.write("vlastconnect/status", "{\"uptimeSeconds\":5,\"players\":[{},7]}");
        Game.write("vlastconnect/chat", "[{\"message\":\"!без отправителя\"},{\"sender\":\"Bob\"},7]");
        Game.client().method_1507(new ServerInfoScreen(null));
        // Despite the gaps, the screen must draw Online: 0, the word unknown and the sender-less
        // message text.
        Game.until(() -> Game.drawnText().contains("Online: 0") && Game.drawnText().contains("unknown") && Game.drawnText().contains("без отправителя"), Game::drawnText);
        Files.delete(Game.httpRoot.resolve("vlastconnect/status"));
    }

    /**
     * Encodes into a fresh buffer and decodes from the same buffer; requiring zero readable bytes
     * afterwards catches a decoder that reads less than the encoder wrote.
     */
    private static <T extends class_8710> T roundTrip(class_9139<class_9129, T> codec, T payload) {
        class_9129 buf = new class_9129(Unpooled.buffer());
        codec.encode(buf, payload);
        T back = codec.decode(buf);
        assertEquals(0, buf.readableBytes());
        return back;
    }

    @Test
    void payloadCodecsRoundTripAndLimits() {
        assertEquals("server_status|server_started", roundTrip(VlastconnectClient.StatusPayload.CODEC, new VlastconnectClient.StatusPayload("server_status|server_started")).message());
        assertEquals("привет", roundTrip(VlastconnectClient.ChatSendPayload.CODEC, new VlastconnectClient.ChatSendPayload("привет")).message());
        assertEquals(new VlastconnectClient.ChatMessagePayload("Alex", "hi", 42L), roundTrip(VlastconnectClient.ChatMessagePayload.CODEC, new VlastconnectClient.ChatMessagePayload("Alex", "hi", 42L)));
        // The backpack request carries a raw byte buffer; the five UTF-8 bytes of tag-1 must come
        // back unchanged.
        var raw = roundTrip(VlastconnectClient.BackpackContentsRequestPayload.CODEC,
                new VlastconnectClient.BackpackContentsRequestPayload(new net.minecraft.class_2540(Unpooled.wrappedBuffer("tag-1".getBytes(StandardCharsets.UTF_8)))));
        byte[] bytes = new byte[raw.buf().readableBytes()];
        raw.buf().method_52979(bytes);
        assertEquals("tag-1", new String(bytes, StandardCharsets.UTF_8));
        // A 257-character chat message must make the round trip throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> roundTrip(VlastconnectClient.ChatSendPayload.CODEC, new VlastconnectClient.ChatSendPayload("x".repeat(257))));
    }

    @Test
    void updateCheckTakesTheHighestReleaseAndIgnoresOlderOrBeta() throws Exception {
        Game.titleScreen();
        String file = ",\"files\":[{\"url\":\"" + Game.http.baseUrl() + "/files/v.jar\",\"filename\":\"vlastconnect-new.jar\"}]}";
        try {
            // First listing: 0.9.9 release, 1.0.0 with no version_type, and 3.0.0 beta. Although
            // 3.0.0 is the highest number, none of the three may open the update screen.
            Game.write("v2/project/vlast-connect/version", "[{\"version_number\":\"0.9.9\",\"version_type\":\"release\"" + file + ",{\"version_number\":\"1.0.0\"" + file
                    + ",{\"version_number\":\"3.0.0\",\"version_type\":\"beta\"" + file + "]");
            ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(Game.client());
            Game.settle();
            assertFalse(Game.client().field_1755 instanceof UpdateAvailableScreen);
            // Second listing: 1.0.9 and v1.0.10, both release. The screen must show 1.0.10, so
            // versions compare part by part as numbers (10 above 9, where text order would rank
            // 1.0.9 higher), and the leading v does not stop the match.
            Game.write("v2/project/vlast-connect/version", "[{\"version_number\":\"1.0.9\",\"version_type\":\"release\"" + file
                    + ",{\"version_number\":\"v1.0.10\",\"version_type\":\"release\"" + file + "]");
            ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(Game.client());
            Game.until(() -> Game.client().field_1755 instanceof UpdateAvailableScreen);
            assertTrue(Game.drawnText().contains("1.0.10"), Game.drawnText());
        } finally {
            // Deleted in finally so a failed assertion cannot leave this listing served to later
            // update checks.
            Files.delete(Game.httpRoot.resolve("v2/project/vlast-connect/version"));
        }
    }

    @Test
    void resourcePackDownloadCancelledOrFailingLeavesNoPack() throws Exception {
        Game.titleScreen();
        class_310 client = Game.client();
        var progress = VlastResourcePackManager.getDownloadProgress();
        // Waits for any earlier download to end, so the progress object read below belongs to this
        // download alone.
        Game.until(() -> !progress.isDownloading);
        Path pack = Game.gameDir.resolve("resourcepacks/vlast_all.zip");
        Files.deleteIfExists(pack);
        // 256 * 1024 * 1024 = 268435456 bytes, the size the listing announces, large enough for
        // the transfer to still be running when Cancel is clicked; Random(1) makes the bytes the
        // same on every run.
        byte[] big = new byte[256 * 1024 * 1024];
        new Random(1).nextBytes(big);
        Files.createDirectories(Game.httpRoot.resolve("vlastconnect/resourcepack"));
        Files.write(Game.httpRoot.resolve("vlastconnect/resourcepack/vlast_all.zip"), big);
        // Drops the only reference to the 256 MiB array so it can be collected once the file is
        // written.
        big = null;
        Game.write("vlastconnect/resourcepacks", "[{\"name\":\"vlast_all.zip\",\"size\":268435456,\"lastModified\":1,\"downloadUrl\":\"/vlastconnect/resourcepack/vlast_all.zip\"}]");
        client.method_1507(new ResourcePackScreen(null));
        Game.click("Download");
        while (!progress.status.startsWith("Downloading:")) Game.ticks(1);
        // Cancel is clicked only once the status begins with Downloading:, so it hits a transfer
        // in progress.
        Game.click("Cancel");
        // The cancel flag must be reset once the cancel is handled, and the status must read
        // Download cancelled.
        Game.until(() -> !VlastResourcePackManager.isCancelled());
        assertEquals("Download cancelled", progress.status);
        Game.until(() -> !progress.isDownloading);
        Game.settle();
        assertFalse(Files.exists(pack));
        assertTrue(NotificationManager.getNotifications().stream().anyMatch(n -> n.getTitle().equals("Download cancelled")));

        // With the zip no longer served, the second download fails, and it must still leave no
        // pack and post the failure notification.
        Files.delete(Game.httpRoot.resolve("vlastconnect/resourcepack/vlast_all.zip"));
        client.method_1507(new ResourcePackScreen(null));
        Game.click("Download");
        Game.until(() -> NotificationManager.getNotifications().stream().anyMatch(n -> n.getTitle().equals("Resource pack download failed")));
        assertFalse(Files.exists(pack));
    }
}
