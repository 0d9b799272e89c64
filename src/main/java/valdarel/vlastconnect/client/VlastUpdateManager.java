/*
 * Keeps the vlastconnect mod jar current by checking Modrinth for a newer release, downloading it
 * into the game's mods folder and removing other vlastconnect jars there. checkForUpdatesAsync
 * fetches the version list on a background thread and picks the highest release. It compares that
 * release with the loaded mod's version, and if the release is newer it stores its details in
 * static pending fields that tick later turns into an UpdateAvailableScreen.
 * downloadAndReplaceAsync saves a given jar, deletes older copies or schedules them for deletion
 * at exit, and writes a marker file when any deletion was deferred; cleanupOldVersionsOnStartup
 * sweeps again and removes that marker. Version ordering comes from parseVersionSafe,
 * compareVersionArrays and isNewer, which compare dotted numbers component by component.
 */
package valdarel.vlastconnect.client;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import valdarel.vlastconnect.client.ui.UpdateAvailableScreen;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_370;
import net.minecraft.class_424;

public class VlastUpdateManager {
    /**
     * The base defaults to the public Modrinth API and can be overridden with the
     * vlastconnect.modrinth system property; the path asks for versions of the vlast-connect
     * project, and the encoded query filters them by loader.
     */
    private static final String MODRINTH_API_VERSIONS = System.getProperty("vlastconnect.modrinth", "https://api.modrinth.com") + "/v2/project/vlast-connect/version?loaders=%5B%22fabric%22%5D";
    /**
     * Name of a file in the mods folder that downloadAndReplaceAsync writes when some old jar
     * could not be deleted and was only marked for deletion on exit; cleanupOldVersionsOnStartup
     * deletes it.
     */
    private static final String OLD_VERSIONS_MARKER = "vlastconnect_cleanup.marker";

    /**
     * Deletes every .jar in the mods folder whose lowercase name contains vlastconnect, except the
     * jar the running mod was loaded from; every error is logged, never thrown.
     */
    public static void cleanupOldVersionsOnStartup() {
        try {
            Path modsDir = FabricLoader.getInstance().getGameDir().resolve("mods");
            if (!Files.exists(modsDir)) return;

            // Пытаемся получить имя текущего мода через FabricLoader
            String currentModFileName = null;
            try {
                var container = FabricLoader.getInstance().getModContainer("vlastconnect");
                if (container.isPresent()) {
                    // The first origin path is taken as the mod's jar, and its file name is the
                    // one that must survive the sweep.
                    Path currentModFile = container.get().getOrigin().getPaths().get(0);
                    currentModFileName = currentModFile.getFileName().toString();
                    log("Текущий файл мода: " + currentModFileName);
                }
            } catch (Exception e) {
                log("Не удалось получить имя текущего мода: " + e.getMessage());
                return;
            }

            // Without the running jar's name, every matching jar would look old, so the sweep is
            // skipped entirely.
            if (currentModFileName == null) return;

            // Names are compared in lower case, so MyVlastConnect.JAR matches the filter, and a
            // differently cased name of the current jar is still kept.
            final String currentLower = currentModFileName.toLowerCase();
            try (var files = Files.list(modsDir)) {
                files
                    .filter(p -> {
                        String name = p.getFileName().toString();
                        String lower = name.toLowerCase();
                        return lower.endsWith(".jar") && lower.contains("vlastconnect") && !lower.equals(currentLower);
                    })
                    .forEach(p -> {
                        try {
                            // A failed delete of one file is logged, and the loop moves on to the
                            // next file.
                            Files.delete(p);
                            log("Удалена старая версия мода: " + p.getFileName());
                        } catch (IOException e) {
                            log("Не удалось удалить старую версию " + p.getFileName() + ": " + e.getMessage());
                        }
                    });
            }
            
            // Удаляем маркер после успешной очистки
            Path markerFile = modsDir.resolve(OLD_VERSIONS_MARKER);
            // Reached once the listing pass finishes, whether or not each delete succeeded; if
            // listing the folder throws, this step is skipped and the marker stays.
            Files.deleteIfExists(markerFile);
            
        } catch (Exception e) {
            log("Ошибка при очистке старых версий: " + e.getMessage());
        }
    }

    /**
     * Returns immediately; the fetch runs on CompletableFuture's default async executor, and the
     * follow-up runs on the thread that completes it.
     */
    public static void checkForUpdatesAsync() {
        log("Запуск проверки обновлений...");
        CompletableFuture.supplyAsync(VlastUpdateManager::fetchLatestReleaseInfo)
                .thenAccept(latest -> {
                    // Null stands for any failure in fetchLatestReleaseInfo: network error,
                    // non-200 status, bad JSON, no release entry, or a release with no files.
                    if (latest == null) {
                        log("Последний релиз не найден или ошибка запроса.");
                        return;
                    }
                    String currentVersion = getCurrentVersion();
                    log("Текущая версия: " + currentVersion + ", найденная последняя: " + latest.versionNumber);
                    // getCurrentVersion returns null when no vlastconnect mod container is loaded.
                    if (currentVersion == null || currentVersion.isEmpty()) {
                        log("Не удалось определить текущую версию мода.");
                        return;
                    }
                    // Only a strictly higher number triggers the update; an equal version, or a
                    // local build numbered above Modrinth's, falls to the else branch.
                    if (isNewer(latest.versionNumber, currentVersion)) {
                        log("Доступно обновление: " + latest.versionNumber + ", файл: " + latest.filename + ", url: " + latest.primaryUrl);
                        // The screen is only queued here because this usually runs on the fetch
                        // thread; tick opens it later.
                        queueShowUpdate(latest.versionNumber, latest.primaryUrl, latest.filename);
                        
                        // Добавляем уведомление
                        NotificationManager.addNotification(
                            class_2561.method_43471("vlastconnect.notification.mod.update_available").getString(),
                            class_2561.method_43469("vlastconnect.notification.mod.update_available.message", latest.versionNumber).getString(),
                            NotificationManager.NotificationType.MOD_UPDATE
                        );
                    } else {
                        log("Обновление не требуется. Текущая версия актуальна или новее.");
                    }
                });
    }

    // --- Internal ---

    private static volatile boolean pendingShow = false;
    /**
     * Pending release details are set by queueShowUpdate and read by tick; they are not cleared
     * after use and are overwritten by the next queued update.
     */
    private static String pendingVersion;
    private static String pendingUrl;
    private static String pendingFilename;

    /**
     * The three details are written before the volatile pendingShow flag, so a thread that reads
     * the flag as true also sees these values; setting the flag first could let tick open the
     * screen with stale or null details.
     */
    private static void queueShowUpdate(String version, String url, String filename) {
        pendingVersion = version;
        pendingUrl = url;
        pendingFilename = filename;
        pendingShow = true;
        log("Экран обновления поставлен в очередь на показ.");
    }

    /**
     * Does nothing until an update is queued, and keeps waiting while the current screen is a
     * class_424 instance.
     */
    public static void tick(class_310 client) {
        if (!pendingShow || client == null) return;
        if (client.field_1755 instanceof class_424) return;
        log("Показываю экран обновления сейчас. Текущий экран: " + (client.field_1755 == null ? "null" : client.field_1755.getClass().getSimpleName()));
        // The current screen, possibly null, is passed to UpdateAvailableScreen as its first
        // argument.
        client.method_1507(new UpdateAvailableScreen(client.field_1755, pendingVersion, pendingUrl, pendingFilename));
        // Clearing the flag after opening means the screen is shown once per queued update.
        pendingShow = false;
    }

    /**
     * Holds the version number, download url and file name of the chosen release's first file.
     */
    private static class ReleaseInfo {
        String versionNumber;
        String primaryUrl;
        String filename;
    }

    /**
     * Downloads the project's version list and returns the highest-numbered entry whose
     * version_type is release. It returns null on any failure, including a non-200 status, an
     * empty list, no release, no files, or a thrown exception.
     */
    private static ReleaseInfo fetchLatestReleaseInfo() {
        try {
            URL url = new URL(MODRINTH_API_VERSIONS);
            log("Запрос к Modrinth: " + url);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // A connect timeout of 8 s and a read timeout of 10 s stop an unresponsive endpoint
            // from holding the pool thread indefinitely.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(10000);

            int code = conn.getResponseCode();
            if (code != 200) {
                log("Modrinth API вернул код: " + code);
                return null;
            }

            StringBuilder sb = new StringBuilder();
            // Lines are joined without separators, which leaves JSON intact because line breaks
            // there can only be whitespace between tokens.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
            }
            JsonArray arr = new Gson().fromJson(sb.toString(), JsonArray.class);
            if (arr == null || arr.size() == 0) {
                log("Пустой ответ версий от Modrinth.");
                return null;
            }
            log("Получено версий от Modrinth: " + arr.size());

            JsonObject rel = null;
            int[] relVer = null;
            for (JsonElement el : arr) {
                if (el == null || !el.isJsonObject()) continue;
                JsonObject o = el.getAsJsonObject();
                // An entry without version_type counts as a release; any other type, such as beta,
                // is skipped.
                String type = o.has("version_type") ? o.get("version_type").getAsString() : "release";
                if (!"release".equalsIgnoreCase(type)) continue;
                if (!o.has("version_number")) continue;
                String v = o.get("version_number").getAsString();
                int[] vv = parseVersionSafe(v);
                // Keeps the entry with the highest parsed version instead of relying on list
                // order, and on a tie the earlier entry stays; with 1.2.0 then 1.10.0, the second
                // wins because 10 > 2.
                if (rel == null || compareVersionArrays(vv, relVer) > 0) {
                    rel = o; relVer = vv;
                }
            }
            if (rel == null) {
                log("Не найден релиз типа 'release' среди версий.");
                return null;
            }

            String versionNumber = rel.get("version_number").getAsString();
            JsonArray files = rel.getAsJsonArray("files");
            if (files == null || files.size() == 0) {
                log("У релиза " + versionNumber + " нет файлов.");
                return null;
            }
            log("Выбран релиз: " + versionNumber + ", файлов: " + files.size());
            // Only the first file of the release is used as the download.
            JsonObject primary = files.get(0).getAsJsonObject();
            // A missing url or filename field throws here and is caught below, so the method
            // returns null.
            String urlPrimary = primary.get("url").getAsString();
            String filename = primary.get("filename").getAsString();

            ReleaseInfo info = new ReleaseInfo();
            info.versionNumber = versionNumber;
            info.primaryUrl = urlPrimary;
            info.filename = filename;
            return info;
        } catch (Exception e) {
            log("Ошибка проверки обновлений: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns the loaded mod's friendly version string, or null if no mod with id vlastconnect is
     * loaded.
     */
    private static String getCurrentVersion() {
        var container = FabricLoader.getInstance().getModContainer("vlastconnect");
        if (container.isEmpty()) return null;
        return container.get().getMetadata().getVersion().getFriendlyString();
    }

    private static int[] parseVersionSafe(String v) {
        // The regex keeps only the first run of digits and dots after any leading non-digits, so
        // v1.21.4-beta becomes 1.21.4, parsed as [1, 21, 4], and 2.0 becomes [2, 0, 0] after zero
        // padding.
        String clean = v.trim().replaceFirst("^[^0-9]*([0-9.]*).*$", "$1"); // суффикс (-beta, +1.21) не в счёт
        // A string with no digits reduces to an empty string, whose split is one empty part, so
        // the result is [0, 0, 0].
        String[] parts = clean.split("\\.");
        int[] out = new int[Math.max(3, parts.length)];
        for (int i = 0; i < parts.length && i < out.length; i++) {
            // Empty or out-of-range parts, such as the middle of 1..2 or a number beyond int
            // range, become 0 instead of throwing.
            try { out[i] = Integer.parseInt(parts[i]); } catch (NumberFormatException ignored) { out[i] = 0; }
        }
        return out;
    }

    /**
     * Returns a negative, zero or positive value as a is lower than, equal to or higher than b; a
     * missing trailing component counts as 0, and null sorts below any array.
     */
    private static int compareVersionArrays(int[] a, int[] b) {
        if (a == null && b == null) return 0;
        if (a == null) return -1;
        if (b == null) return 1;
        int len = Math.max(a.length, b.length);
        for (int i = 0; i < len; i++) {
            int ai = i < a.length ? a[i] : 0;
            int bi = i < b.length ? b[i] : 0;
            // The difference of the first unequal components gives the sign; 1.10 against 1.9
            // returns 10 - 9 = 1.
            if (ai != bi) return ai - bi;
        }
        return 0;
    }

    /**
     * True only when a is strictly higher than b, compared component by component with zero
     * padding: 1.10.0 against 1.9.5 is true at the second component, while 1.2 against 1.2.0 is
     * false.
     */
    private static boolean isNewer(String a, String b) {
        int[] va = parseVersionSafe(a);
        int[] vb = parseVersionSafe(b);
        for (int i = 0; i < Math.max(va.length, vb.length); i++) {
            int ai = i < va.length ? va[i] : 0;
            int bi = i < vb.length ? vb[i] : 0;
            if (ai != bi) return ai > bi;
        }
        return false;
    }

    /**
     * Returns immediately; on a background thread it downloads url into the mods folder as
     * filename, deletes other vlastconnect jars, and reports success or failure through a toast
     * and a notification.
     */
    public static void downloadAndReplaceAsync(String url, String filename) {
        CompletableFuture.runAsync(() -> {
            try {
                Path modsDir = FabricLoader.getInstance().getGameDir().resolve("mods");
                Files.createDirectories(modsDir);

                Path oldModFile = null;
                String oldModFileName = null;
                try {
                    var container = FabricLoader.getInstance().getModContainer("vlastconnect");
                    if (container.isPresent()) {
                        oldModFile = container.get().getOrigin().getPaths().get(0);
                        oldModFileName = oldModFile.getFileName().toString();
                        log("Найден текущий файл мода: " + oldModFileName);
                    }
                } catch (Exception e) {
                    // On failure the old name stays null, so the info file below is not written.
                    log("Не удалось получить путь к текущему моду: " + e.getMessage());
                }

                // Сохраняем название старой версии во временный файл, если удалось его найти
                if (oldModFileName != null) {
                    try {
                        Path tempInfoFile = modsDir.resolve("vlastconnect_old_version.tmp");
                        // The info file is deleted again after the sweep below; if the download or
                        // move throws, that step is skipped and the file stays.
                        Files.writeString(tempInfoFile, oldModFileName);
                        log("Сохранено название старой версии: " + oldModFileName);
                    } catch (IOException e) {
                        log("Не удалось сохранить информацию о старой версии: " + e.getMessage());
                    }
                }

                // 1) Скачиваем новую версию во временный файл
                Path temp = modsDir.resolve(filename + ".tmp");
                log("Начинаю скачивание: " + url + " → " + temp);
                try (InputStream in = new BufferedInputStream(new URL(url).openStream())) {
                    Files.copy(in, temp, StandardCopyOption.REPLACE_EXISTING);
                }

                // 2) Переименовываем временный файл в финальное имя, затем удаляем все старые версии мода, кроме нового файла
                Path target = modsDir.resolve(filename);
                // REPLACE_EXISTING makes a jar that already has the same file name get
                // overwritten.
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
                final String newLower = filename.toLowerCase();
                int deletedCount = 0;
                int markedCount = 0;
                try {
                    List<Path> listed;
                    // The listing is collected and its stream closed before any file is deleted,
                    // so deletions never happen while the directory is still being iterated.
                    try (var files = Files.list(modsDir)) { listed = files.toList(); }
                    for (Path p : listed) {
                        String name = p.getFileName().toString();
                        String lower = name.toLowerCase();
                        // Same lowercase filter as cleanupOldVersionsOnStartup, but the jar kept
                        // is the new file rather than the running one, so the running jar is also
                        // a candidate.
                        if (lower.endsWith(".jar") && lower.contains("vlastconnect") && !lower.equals(newLower)) {
                            log("Найдена старая версия: " + name);
                            try { 
                                Files.delete(p); 
                                deletedCount++;
                                log("Удалена старая версия: " + name);
                            } catch (IOException eDel) { 
                                log("Файл заблокирован, будет удален при следующем запуске: " + name);
                                // Помечаем файл для удаления при завершении JVM
                                p.toFile().deleteOnExit();
                                markedCount++;
                            }
                        }
                    }
                    
                    // Создаем маркер для контроля удаления старых версий при следующем запуске
                    if (markedCount > 0) {
                        Path markerFile = modsDir.resolve(OLD_VERSIONS_MARKER);
                        // Only the file's presence matters; cleanupOldVersionsOnStartup deletes it
                        // without reading the content.
                        Files.writeString(markerFile, "cleanup_needed");
                        log("Создан маркер очистки для следующего запуска");
                    }
                    
                    log("Очистка завершена: удалено " + deletedCount + " файлов, помечено на удаление " + markedCount + " файлов");
                } catch (IOException e) {
                    // A failure to list the folder or write the marker is logged here without
                    // reaching the outer catch, so the update still reports success once the new
                    // jar is in place.
                    log("Ошибка при очистке старых версий: " + e.getMessage());
                }

                // Удаляем временный файл с информацией о старой версии
                try {
                    Path tempInfoFile = modsDir.resolve("vlastconnect_old_version.tmp");
                    Files.deleteIfExists(tempInfoFile);
                } catch (IOException e) {
                    log("Не удалось удалить временный файл с информацией: " + e.getMessage());
                }

                log("Файл обновления сохранён: " + target);
                showToast("VlastConnect", "Мод обновлён. Перезапустите игру для применения.");
                
                // Добавляем уведомление об успешном обновлении
                NotificationManager.addNotification(
                    class_2561.method_43471("vlastconnect.notification.mod.updated").getString(),
                    class_2561.method_43471("vlastconnect.notification.mod.updated.message").getString(),
                    NotificationManager.NotificationType.MOD_UPDATE
                );
            } catch (Exception e) {
                // Any failure before the sweep, such as a download error or a failed move, lands
                // here and is reported by toast and notification instead of success.
                log("Ошибка при скачивании/замене: " + e.getMessage());
                showToast("VlastConnect", "Ошибка обновления: " + e.getMessage());
                
                // Добавляем уведомление об ошибке
                NotificationManager.addNotification(
                    class_2561.method_43471("vlastconnect.notification.mod.update_error").getString(),
                    class_2561.method_43469("vlastconnect.notification.mod.update_error.message", e.getMessage()).getString(),
                    NotificationManager.NotificationType.MOD_UPDATE
                );
            }
        });
    }

    /**
     * Shows a toast only when the client instance and the value from method_1566 are both present;
     * otherwise the message is dropped.
     */
    private static void showToast(String title, String message) {
        var client = class_310.method_1551();
        if (client != null && client.method_1566() != null) {
            class_370.method_27024(client.method_1566(), class_370.class_9037.field_47588,
                    class_2561.method_43470(title), class_2561.method_43470(message));
        }
    }

    private static void log(String message) {
        // Output goes to standard out only when debug logging is enabled in VlastconnectConfig.
        if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
            System.out.println("[VlastConnect][Update] " + message);
        }
    }
}
