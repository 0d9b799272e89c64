/*
 * Downloads a JSON array of player UUID strings over HTTP on a background task and publishes it as
 * a set in a volatile field, which isAllowedCurrentPlayer checks against the current session's
 * UUID. Both sides pass through normalize, so hyphenated or plain, upper- or lower-case forms of
 * one UUID match. Until a download succeeds, and after any failed one, every check answers false.
 */
package valdarel.vlastconnect.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_310;

/**
 * Вайтлист VlastConnect: список UUID игроков с Vlast API, запрашивается в фоне и хранится до следующего запроса.
 */
public class WhitelistClient {
    /**
     * The host comes from the vlastconnect.host system property, read once when the class loads;
     * the port and path are fixed.
     */
    private static final String ENDPOINT = "http://" + System.getProperty("vlastconnect.host", "203.0.113.10") + ":25770/vlastconnect/whitelist";
    // null — список ещё не получен или запрос не удался
    private static volatile Set<String> allowed = null;

    private static String normalize(String uuid) {
        // For example "AB12-cd34" becomes "ab12cd34"; Locale.ROOT keeps the lowercasing
        // independent of the user's locale.
        return uuid.replace("-", "").toLowerCase(Locale.ROOT);
    }

    public static void refreshAsync() {
        // Returns at once; the fetch runs on the common fork-join pool, and if calls overlap, the
        // one that finishes last decides the stored set.
        CompletableFuture.runAsync(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(ENDPOINT).openConnection();
                conn.setConnectTimeout(5000);
                // Five seconds each for connecting and reading, so a dead server ends in the catch
                // block rather than stalling the task.
                conn.setReadTimeout(5000);
                try (InputStream in = conn.getInputStream()) {
                    Set<String> list = new HashSet<>();
                    // Anything other than an array of strings throws, which the catch below
                    // handles like a network failure.
                    for (JsonElement e : JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonArray()) {
                        list.add(normalize(e.getAsString()));
                    }
                    // Assigned only after the whole array is parsed, so readers never see a
                    // half-filled set.
                    allowed = list;
                }
            } catch (Exception e) {
                // A failed refresh also discards the previously fetched set.
                allowed = null;
                if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                    System.err.println("[VlastConnect] Не удалось получить вайтлист: " + e.getMessage());
                }
            }
        });
    }

    public static boolean isAllowedCurrentPlayer() {
        // Read once into a local so the null check and contains use the same set even if a refresh
        // swaps it in between.
        Set<String> list = allowed;
        class_310 client = class_310.method_1551();
        if (list == null || client == null || client.method_1548() == null) return false;
        UUID uuid = client.method_1548().method_44717();
        return uuid != null && list.contains(normalize(uuid.toString()));
    }
}
