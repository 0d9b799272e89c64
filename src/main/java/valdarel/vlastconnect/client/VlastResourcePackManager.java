/*
 * Downloads one zip resource pack over HTTP and replaces the copy in the game's resourcepacks
 * folder, then optionally enables it in the client. A public entry point checks the config and
 * starts a background task. That task fetches a JSON listing and, for automatic runs only,
 * compares the server's lastModified with the local file time. It then unloads any enabled pack
 * whose name contains vlast_all, downloads to a .tmp file with up to three attempts, checks that
 * the file opens as a non-empty zip, and moves it over the old file. Threads share static volatile
 * flags and one DownloadProgress object that callers poll; cancelDownload sets isCancelled, closes
 * the live stream and deletes the temp file.
 */
package valdarel.vlastconnect.client;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.zip.ZipFile;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3283;
import net.minecraft.class_3288;
import net.minecraft.class_370;

/**
 * All members are static, so the download state is shared by the whole process and the class is
 * used without instances.
 */
public class VlastResourcePackManager {
    
    /**
     * The host comes from the vlastconnect.host system property, with a fixed fallback; port and
     * path are fixed. getResourcePackInfo builds each download URL from the same host and port
     * plus the path the listing returns.
     */
    private static final String RESOURCEPACK_API_URL = "http://" + System.getProperty("vlastconnect.host", "203.0.113.10") + ":25770/vlastconnect/resourcepacks";
    private static final String RESOURCEPACK_DIR = "resourcepacks";
    /**
     * Only the listing entry with exactly this name is used. The same name is the local file name
     * and, with .tmp appended, the name of the partial download.
     */
    private static final String RESOURCEPACK_FILE = "vlast_all.zip";
    /**
     * Number of attempts in downloadResourcePackWithRetry; the wait before attempt n+1 is
     * RETRY_DELAY_MS times n.
     */
    private static final int MAX_RETRY_ATTEMPTS = 3;
    private static final int RETRY_DELAY_MS = 1000;
    
    // Класс для отслеживания прогресса скачивания
    public static class DownloadProgress {
        /**
         * The download thread writes these fields and any thread holding getDownloadProgress reads
         * them; volatile makes each write visible to the polling thread.
         */
        public volatile long downloadedBytes = 0;
        /**
         * Zero means the size is unknown. It is set from the listing size, else from
         * Content-Length, else from the final byte count.
         */
        public volatile long totalBytes = 0;
        public volatile boolean isDownloading = false;
        public volatile String status = "";
        /**
         * Holds the last failure of a run and is reset to null when a new run starts.
         */
        public volatile Throwable error = null;
    }
    
    /**
     * One instance serves all runs; each run resets its fields instead of replacing it, so callers
     * may keep the reference.
     */
    private static final DownloadProgress downloadProgress = new DownloadProgress();
    /**
     * Guard that makes downloadResourcePackAsync refuse a second run. It is set before the
     * background task is queued and cleared when the task finishes, fails or is cancelled.
     */
    private static volatile boolean isDownloadInProgress = false;
    /**
     * Polled by the read loop, the retry loop and its waits; reset to false at the start of each
     * run and on the task's return paths.
     */
    private static volatile boolean isCancelled = false;
    /**
     * Held only while downloadResourcePack reads, so cancelDownload on another thread can close it
     * and end a read that is blocked.
     */
    private static volatile InputStream currentInputStream = null;
    
    public static DownloadProgress getDownloadProgress() {
        return downloadProgress;
    }
    
    /**
     * Отмена текущего скачивания
     */
    public static void cancelDownload() {
        // Acts only while a run is active and marked as downloading; otherwise the call does
        // nothing. Closing the stream makes the worker's pending read throw, and the retry catch
        // sees isCancelled and returns without another attempt.
        if (isDownloadInProgress && downloadProgress.isDownloading) {
            isCancelled = true;
            log("Отмена скачивания ресурспака...");
            
            // Закрываем поток если он существует
            if (currentInputStream != null) {
                try {
                    currentInputStream.close();
                } catch (Exception e) {
                    log("Ошибка при закрытии потока: " + e.getMessage());
                }
                currentInputStream = null;
            }
            
            // Удаляем временный файл если он существует
            try {
                // Same path that downloadResourcePack writes, so the partial download is removed;
                // a failed delete is only logged.
                Path resourcePackDir = FabricLoader.getInstance().getGameDir().resolve(RESOURCEPACK_DIR);
                Path tempFile = resourcePackDir.resolve(RESOURCEPACK_FILE + ".tmp");
                Files.deleteIfExists(tempFile);
            } catch (Exception e) {
                log("Ошибка при удалении временного файла: " + e.getMessage());
            }
            
            // Cleared directly here, so a new run can be started right after cancelling.
            isDownloadInProgress = false;
            downloadProgress.isDownloading = false;
            downloadProgress.status = translate("vlastconnect.resourcepack.cancelled");
            downloadProgress.downloadedBytes = 0;
            downloadProgress.totalBytes = 0;
            
            showToast(translate("vlastconnect.resourcepack.cancelled"), translate("vlastconnect.resourcepack.cancelled"));
            
            // Добавляем уведомление об отмене
            NotificationManager.addNotification(
                translate("vlastconnect.notification.resourcepack.cancelled.title"),
                translate("vlastconnect.notification.resourcepack.cancelled"),
                NotificationManager.NotificationType.RESOURCEPACK
            );
        }
    }
    
    /**
     * Проверка, была ли отмена
     */
    public static boolean isCancelled() {
        // Stays true after cancelDownload until the worker's cancel branch or the next run resets
        // it.
        return isCancelled;
    }
    
    /**
     * Listing entry for the pack. lastModified is in epoch milliseconds, as passed to new Date and
     * compared with the local file time.
     */
    public static class ResourcePackInfo {
        public String name;
        public long size;
        public long lastModified;
        public String downloadUrl;
        
        public ResourcePackInfo(String name, long size, long lastModified, String downloadUrl) {
            this.name = name;
            this.size = size;
            this.lastModified = lastModified;
            this.downloadUrl = downloadUrl;
        }
        
        /**
         * Formats in the JVM default time zone and creates a new SimpleDateFormat on each call.
         */
        public String getFormattedDate() {
            return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(lastModified));
        }
        
        public String getFormattedSize() {
            // Uses binary units: 1536 gives 1.50 КБ, 5242880 gives 5.00 МБ, and sizes below 1024
            // print as whole bytes. The decimal separator follows the default locale of
            // String.format.
            if (size < 1024) return size + " Б";
            if (size < 1024 * 1024) return String.format("%.2f КБ", size / 1024.0);
            return String.format("%.2f МБ", size / (1024.0 * 1024.0));
        }
    }
    
    /**
     * Логирование
     */
    private static void log(String message) {
        // Prints only when debug logs are enabled in the config; error paths elsewhere write to
        // System.err regardless.
        if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
            System.out.println("[VlastConnect] " + message);
        }
    }
    
    /**
     * Хелпер для перевода с подстановкой аргументов
     */
    private static String translate(String key, Object... args) {
        // Arguments are passed along with the key, so keys with placeholders, such as
        // download_attempt, receive the attempt and maximum counts.
        return class_2561.method_43469(key, args).getString();
    }
    
    /**
     * Скачивание и применение ресурспака (основной метод)
     */
    public static void downloadAndApplyResourcePack() {
        // Automatic path: it returns when auto download is off, and otherwise passes manual=false
        // so the version check in downloadResourcePackAsync applies.
        if (!VlastconnectConfig.INSTANCE.autoDownloadResourcePack) {
            log(translate("vlastconnect.resourcepack.auto_download_disabled"));
            return;
        }
        
        downloadResourcePackAsync(false); // false = автоматическое скачивание
    }
    
    /**
     * Асинхронная проверка и скачивание ресурспака
     */
    public static void downloadResourcePackAsync(boolean manual) {
        // Refuses while another run is active; only a manual request shows a toast, and automatic
        // requests just log.
        if (isDownloadInProgress) {
            log(translate("vlastconnect.resourcepack.already_downloading"));
            if (manual) {
                showToast(translate("vlastconnect.toast.error"), translate("vlastconnect.resourcepack.already_downloading"));
            }
            return;
        }
        
        // Set on the calling thread before the task is queued, so a second call made before the
        // task starts is already refused.
        isDownloadInProgress = true;
        // runAsync without an executor uses the common fork-join pool, so network and file work
        // stay off the caller's thread. The task catches its own exceptions and reports them
        // through the progress state rather than through the returned future.
        CompletableFuture.runAsync(() -> {
            try {
                // Resets the shared progress left by any earlier run, including a stale cancel
                // flag.
                isCancelled = false;
                downloadProgress.isDownloading = true;
                downloadProgress.error = null;
                downloadProgress.status = translate("vlastconnect.resourcepack.getting_info");
                downloadProgress.downloadedBytes = 0;
                downloadProgress.totalBytes = 0;
                
                // Получаем информацию о ресурспаке
                ResourcePackInfo packInfo = getResourcePackInfo();
                
                // Null covers a non-200 response, a listing without the pack, and any exception
                // while fetching or parsing, because getResourcePackInfo catches everything. The
                // notification below is sent for both manual and automatic runs.
                if (packInfo == null) {
                    isDownloadInProgress = false;
                    isCancelled = false;
                    downloadProgress.isDownloading = false;
                    downloadProgress.status = translate("vlastconnect.resourcepack.error_getting_info");
                    downloadProgress.error = new Exception(translate("vlastconnect.resourcepack.failed_getting_info"));
                    log(translate("vlastconnect.resourcepack.failed_getting_info"));
                    
                    if (manual) {
                        showToast(translate("vlastconnect.toast.error"), translate("vlastconnect.resourcepack.failed_getting_info"));
                    }
                    
                    // Добавляем уведомление об ошибке API
                    NotificationManager.addNotification(
                        translate("vlastconnect.notification.resourcepack.error_getting_info"),
                        translate("vlastconnect.notification.resourcepack.error_getting_info.message"),
                        NotificationManager.NotificationType.RESOURCEPACK
                    );
                    
                    return;
                }
                
                // Проверяем отмену перед началом скачивания
                if (isCancelled) {
                    // A cancel made during the listing request ends the run here, before any pack
                    // is unloaded.
                    isDownloadInProgress = false;
                    downloadProgress.isDownloading = false;
                    return;
                }
                
                // Если это не ручное скачивание, проверяем, есть ли новая версия
                if (!manual && !shouldDownloadResourcePack(packInfo)) {
                    // Manual runs skip this check and always download; automatic runs stop when
                    // the local file is at least as new as the server copy.
                    isDownloadInProgress = false;
                    isCancelled = false;
                    downloadProgress.isDownloading = false;
                    downloadProgress.status = translate("vlastconnect.resourcepack.up_to_date");
                    log(translate("vlastconnect.resourcepack.no_download_needed"));
                    return;
                }
                
                // Отключаем текущий активный ресурспак перед обновлением
                disableCurrentPackIfNeeded();
                
                // The listing size seeds the total, and downloadResourcePack uses Content-Length
                // only when this is still zero.
                downloadProgress.totalBytes = packInfo.size;
                downloadProgress.status = translate("vlastconnect.resourcepack.starting_download");
                
                // Скачиваем ресурспак с retry
                downloadResourcePackWithRetry(packInfo.downloadUrl, manual);
                
            } catch (Exception e) {
                // Если отменили - не логируем как ошибку
                if (isCancelled) {
                    // Any exception that escapes the steps above ends the run here. When
                    // cancellation is set it ends quietly, without error status or toast.
                    isDownloadInProgress = false;
                    isCancelled = false;
                    downloadProgress.isDownloading = false;
                    return;
                }
                
                isDownloadInProgress = false;
                isCancelled = false;
                downloadProgress.isDownloading = false;
                // The exception message is substituted into the error key and may be null for
                // exceptions created without one.
                downloadProgress.status = translate("vlastconnect.screen.resourcepack.error", e.getMessage());
                downloadProgress.error = e;
                System.err.println("[VlastConnect] Ошибка при скачивании ресурспака: " + e.getMessage());
                e.printStackTrace();
                
                showToast(translate("vlastconnect.resourcepack.download_error"), e.getMessage());
            }
        });
    }
    
    /**
     * Отключаем текущий активный ресурспак если он связан с нашим файлом
     */
    private static void disableCurrentPackIfNeeded() {
        // The worker blocks on this future until the task handed to execute completes it. That
        // happens at once when nothing matched or on an error, and after the future from
        // method_1521 finishes when a pack was removed.
        CompletableFuture<Void> future = new CompletableFuture<>();
        
        class_310.method_1551().execute(() -> {
            try {
                class_3283 resourcePackManager = class_310.method_1551().method_1520();
                if (resourcePackManager != null) {
                    // Получаем список активных ресурспаков
                    List<class_3288> enabledPacks = new ArrayList<>(resourcePackManager.method_14444());
                    List<class_3288> packsToRemove = new ArrayList<>();
                    
                    // Ищем наш ресурспак среди активных
                    for (class_3288 profile : enabledPacks) {
                        // Matches the lowercased display name on the substring vlast_all, so any
                        // enabled pack with that text in its name is removed, not only this file.
                        String displayName = profile.method_14457().getString().toLowerCase();
                        if (displayName.contains("vlast_all")) {
                            log("Отключаем активный текстурпак перед обновлением: " + profile.method_14457().getString());
                            packsToRemove.add(profile);
                        }
                    }
                    
                    // Удаляем наш ресурспак из активных
                    if (!packsToRemove.isEmpty()) {
                        // Удаляем из списка активных
                        enabledPacks.removeAll(packsToRemove);
                        
                        // Writes back the method_14463 values of the remaining profiles, keeping
                        // their order.
                        resourcePackManager.method_14447(
                            enabledPacks.stream().map(class_3288::method_14463).toList()
                        );
                        
                        // Перезагружаем ресурсы чтобы освободить файл
                        class_310.method_1551().method_1521().thenRun(() -> {
                            log("Ресурсы перезагружены, файл освобожден");
                            future.complete(null);
                        });
                    } else {
                        future.complete(null);
                    }
                } else {
                    future.complete(null);
                }
            } catch (Exception e) {
                log("Ошибка при отключении текстурпака: " + e.getMessage());
                future.complete(null);
            }
        });
        
        // Ждем завершения отключения
        try {
            // Exceptions from join are only logged, so a failure here does not stop the download.
            future.join();
        } catch (Exception e) {
            log("Ошибка ожидания отключения текстурпака: " + e.getMessage());
        }
    }
    
    /**
     * Получение информации о ресурспаке с сервера
     */
    private static ResourcePackInfo getResourcePackInfo() {
        try {
            // Both timeouts are 10 seconds, so a host that does not respond fails the lookup
            // within these limits instead of hanging the worker.
            URL url = new URL(RESOURCEPACK_API_URL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            
            // Only status 200 is accepted; anything else is logged and gives null.
            int responseCode = connection.getResponseCode();
            if (responseCode != 200) {
                log("Ошибка API: " + responseCode);
                return null;
            }
            
            // Читаем ответ
            StringBuilder response = new StringBuilder();
            // Lines are joined without separators, and the reader uses the platform default
            // charset because none is given.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
            }
            
            // Парсим JSON
            Gson gson = new Gson();
            // Expects a top-level array of objects with name, size, lastModified and downloadUrl.
            // Any other shape throws and is turned into null by the catch below.
            JsonArray jsonArray = gson.fromJson(response.toString(), JsonArray.class);
            
            // Ищем наш ресурспак
            for (int i = 0; i < jsonArray.size(); i++) {
                JsonObject pack = jsonArray.get(i).getAsJsonObject();
                String name = pack.get("name").getAsString();
                
                // The first entry whose name equals the file name is used, and the rest are
                // ignored.
                if (name.equals(RESOURCEPACK_FILE)) {
                    long size = pack.get("size").getAsLong();
                    long lastModified = pack.get("lastModified").getAsLong();
                    // downloadUrl from the listing is used as a path and appended to the listing's
                    // host and port, so it needs to start with a slash to form a valid URL.
                    String downloadUrl = "http://" + System.getProperty("vlastconnect.host", "203.0.113.10") + ":25770" + pack.get("downloadUrl").getAsString();
                    
                    // Integer division gives whole megabytes, so 1500000 bytes logs as 1 MB.
                    log("Найден ресурспак: " + name + ", размер: " + size / 1024 / 1024 + " MB, дата: " + new Date(lastModified));
                    
                    return new ResourcePackInfo(name, size, lastModified, downloadUrl);
                }
            }
            
            log("Ресурспак " + RESOURCEPACK_FILE + " не найден в API");
            return null;
            
        } catch (Exception e) {
            log("Ошибка при получении информации о ресурспаке: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Проверяем, нужно ли скачивать ресурспак
     */
    private static boolean shouldDownloadResourcePack(ResourcePackInfo packInfo) {
        Path resourcePackFile = FabricLoader.getInstance()
            .getGameDir()
            .resolve(RESOURCEPACK_DIR)
            .resolve(RESOURCEPACK_FILE);
        
        // Если файла нет - скачиваем
        if (!Files.exists(resourcePackFile)) {
            log("Локальный ресурспак не найден, скачиваем");
            return true;
        }
        
        try {
            // Получаем дату последнего изменения локального файла
            long localLastModified = Files.getLastModifiedTime(resourcePackFile).toMillis();
            // Equal times count as current; only a strictly newer server time starts a download.
            long serverLastModified = packInfo.lastModified;
            
            log("Локальная дата: " + new Date(localLastModified));
            log("Серверная дата: " + new Date(serverLastModified));
            
            // Если на сервере более новая версия - скачиваем
            if (serverLastModified > localLastModified) {
                log("На сервере новая версия, скачиваем");
                return true;
            }
            
            log("Локальная версия актуальна");
            return false;
            
        } catch (Exception e) {
            log("Ошибка при проверке даты: " + e.getMessage());
            return true; // В случае ошибки - скачиваем
        }
    }
    
    /**
     * Скачивание с retry механизмом
     */
    private static void downloadResourcePackWithRetry(String urlString, boolean manual) {
        // Attempts are numbered from 1 to MAX_RETRY_ATTEMPTS. Each pass either returns or falls
        // through to the next attempt after a wait, and after the last failure the loop ends with
        // the run marked as failed.
        int attempt = 1;
        
        while (attempt <= MAX_RETRY_ATTEMPTS) {
            // Проверяем отмену перед каждой попыткой
            if (isCancelled) {
                // A cancel seen before an attempt keeps the status that cancelDownload set.
                isDownloadInProgress = false;
                isCancelled = false;
                downloadProgress.isDownloading = false;
                return;
            }
            
            try {
                log(translate("vlastconnect.resourcepack.download_attempt", attempt, MAX_RETRY_ATTEMPTS));
                downloadProgress.status = translate("vlastconnect.resourcepack.download_attempt", attempt, MAX_RETRY_ATTEMPTS);
                
                // Throws on network errors, a zip that is empty or cannot be opened, a failed
                // move, or a cancel seen inside the read loop, and each of these goes to the catch
                // below.
                downloadResourcePack(urlString);
                
                // Проверяем отмену после завершения скачивания
                if (isCancelled) {
                    downloadProgress.status = translate("vlastconnect.resourcepack.cancelled");
                    isDownloadInProgress = false;
                    isCancelled = false;
                    downloadProgress.isDownloading = false;
                    return;
                }
                
                // Если скачали успешно - выходим
                log(translate("vlastconnect.resourcepack.download_complete"));
                downloadProgress.isDownloading = false;
                downloadProgress.status = translate("vlastconnect.resourcepack.download_complete");
                
                // applyResourcePack only queues its work, so this status and the flag resets below
                // happen before the pack is enabled; the queued task later sets status to empty.
                if (VlastconnectConfig.INSTANCE.autoApplyResourcePack) {
                    downloadProgress.status = translate("vlastconnect.resourcepack.installing");
                    // Применяем ресурспак автоматически
                    Path resourcePackFile = FabricLoader.getInstance()
                        .getGameDir()
                        .resolve(RESOURCEPACK_DIR)
                        .resolve(RESOURCEPACK_FILE);
                    
                    applyResourcePack(resourcePackFile);
                } else {
                    downloadProgress.status = translate("vlastconnect.resourcepack.install_manually");
                }
                
                isDownloadInProgress = false;
                isCancelled = false;
                
                // Добавляем уведомление об успешном скачивании
                NotificationManager.addNotification(
                    translate("vlastconnect.notification.resourcepack.updated.title"),
                    translate("vlastconnect.notification.resourcepack.updated"),
                    NotificationManager.NotificationType.RESOURCEPACK
                );
                
                return; // Успех - выходим из цикла
                
            } catch (Exception e) {
                // Если отменили - выходим без retry
                if (isCancelled) {
                    // A cancel that closed the stream makes the pending read throw. Checking the
                    // flag first keeps that from counting as a failed attempt.
                    downloadProgress.status = translate("vlastconnect.resourcepack.cancelled");
                    isDownloadInProgress = false;
                    isCancelled = false;
                    downloadProgress.isDownloading = false;
                    return;
                }
                
                log(translate("vlastconnect.resourcepack.download_attempt", attempt, MAX_RETRY_ATTEMPTS) + " failed: " + e.getMessage());
                downloadProgress.error = e;
                
                // After attempt 1 the loop sleeps 10 times 100 ms (1000 ms), after attempt 2 it
                // sleeps 20 times (2000 ms), and after attempt 3 it does not wait. A run that
                // fails every attempt therefore spends about 3 seconds waiting.
                if (attempt < MAX_RETRY_ATTEMPTS) {
                    downloadProgress.status = translate("vlastconnect.resourcepack.download_retry", attempt, MAX_RETRY_ATTEMPTS);
                    // Ждем перед следующей попыткой
                    try {
                        // Разбиваем ожидание на 100мс чтобы можно было прервать
                        for (int i = 0; i < RETRY_DELAY_MS * attempt; i += 100) {
                            // Checked every 100 ms, so a cancel during the wait ends the run
                            // within about that time.
                            if (isCancelled) {
                                isDownloadInProgress = false;
                                isCancelled = false;
                                downloadProgress.isDownloading = false;
                                return;
                            }
                            Thread.sleep(100);
                        }
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag and ends the run as cancelled instead of
                        // trying again.
                        Thread.currentThread().interrupt();
                        isDownloadInProgress = false;
                        isCancelled = false;
                        downloadProgress.isDownloading = false;
                        downloadProgress.status = translate("vlastconnect.resourcepack.cancelled");
                        return;
                    }
                } else {
                    // The final attempt failed, and both manual and automatic runs get a toast and
                    // a notification.
                    isDownloadInProgress = false;
                    isCancelled = false;
                    downloadProgress.isDownloading = false;
                    downloadProgress.status = translate("vlastconnect.resourcepack.failed_after_retries", MAX_RETRY_ATTEMPTS);
                    System.err.println("[VlastConnect] Все попытки скачивания неудачны: " + e.getMessage());
                    
                    showToast(translate("vlastconnect.resourcepack.download_failed"), translate("vlastconnect.resourcepack.failed_after_retries", MAX_RETRY_ATTEMPTS));
                    
                    // Добавляем уведомление о неудачном скачивании
                    NotificationManager.addNotification(
                        translate("vlastconnect.notification.resourcepack.download_failed"),
                        translate("vlastconnect.notification.resourcepack.download_failed.message", MAX_RETRY_ATTEMPTS),
                        NotificationManager.NotificationType.RESOURCEPACK
                    );
                }
            }
            
            attempt++;
        }
    }
    
    /**
     * Скачивание ресурспака с сервера с прогрессом и отменой
     */
    private static void downloadResourcePack(String urlString) throws Exception {
        // Creates the folder first so a fresh game directory works.
        Path resourcePackDir = FabricLoader.getInstance().getGameDir().resolve(RESOURCEPACK_DIR);
        Files.createDirectories(resourcePackDir);
        
        Path resourcePackFile = resourcePackDir.resolve(RESOURCEPACK_FILE);
        Path tempFile = resourcePackDir.resolve(RESOURCEPACK_FILE + ".tmp");
        
        log("Скачиваем ресурспак с " + urlString);
        
        // Удаляем старый файл vlast_all_pass.zip если он существует
        deleteFileWithRetry(resourcePackDir.resolve("vlast_all_pass.zip"));
        
        // Удаляем временный файл с повторными попытками (старый ресурспак остаётся до проверки нового)
        deleteFileWithRetry(tempFile);
        
        // Each attempt opens a new connection and starts again from byte zero, because the .tmp
        // file was deleted above.
        URL url = new URL(urlString);
        URLConnection connection = url.openConnection();
        connection.setConnectTimeout(10000);
        // The 30 second read timeout applies to each blocking read, not to the whole transfer.
        connection.setReadTimeout(30000);
        
        // Получаем общий размер файла если возможно
        long contentLength = connection.getContentLengthLong();
        // Content-Length is used only when the listing gave no size. It is -1 when the server
        // sends none, and the > 0 check skips that case.
        if (contentLength > 0 && downloadProgress.totalBytes == 0) {
            downloadProgress.totalBytes = contentLength;
        }
        downloadProgress.downloadedBytes = 0;
        
        // Сохраняем ссылку на поток для возможности закрытия при отмене
        InputStream in = connection.getInputStream();
        // Published before the try so cancelDownload can close it; the try-with-resources on in
        // still closes it on every exit.
        currentInputStream = in;
        
        try (in; OutputStream out = Files.newOutputStream(tempFile)) {
            
            byte[] buffer = new byte[8192];
            int bytesRead;
            long totalBytes = 0;
            
            // Cancel is checked after each completed read, so it takes effect one chunk of up to
            // 8192 bytes later unless another thread closes the stream.
            while ((bytesRead = in.read(buffer)) != -1) {
                // Проверяем отмену во время скачивания
                if (isCancelled) {
                    // The retry catch checks isCancelled before using this message, so it is not
                    // shown.
                    in.close();
                    currentInputStream = null;
                    Files.deleteIfExists(tempFile);
                    throw new Exception(translate("vlastconnect.resourcepack.cancelled_by_user"));
                }
                
                out.write(buffer, 0, bytesRead);
                totalBytes += bytesRead;
                // Status text is refreshed when a chunk crosses a 100 KB boundary or the count
                // equals the expected total. With 8192-byte reads, going from 98304 to 106496
                // bytes changes 98304/102400 = 0 to 106496/102400 = 1, so status updates. The
                // percent is computed only when a total is known; for example, 106496 of 1048576
                // bytes is about 10.16.
                downloadProgress.downloadedBytes = totalBytes;
                
                // Обновляем статус каждые 100KB или при завершении
                if ((totalBytes - bytesRead) / (100 * 1024) != totalBytes / (100 * 1024) || totalBytes == downloadProgress.totalBytes) {
                    if (downloadProgress.totalBytes > 0) {
                        double percent = (double) totalBytes / downloadProgress.totalBytes * 100.0;
                        downloadProgress.status = translate("vlastconnect.resourcepack.download_progress", percent);
                    }
                }
            }
            
            in.close();
            currentInputStream = null;
            
            // Если не указан общий размер, используем скачанный
            if (downloadProgress.totalBytes == 0 && totalBytes > 0) {
                // With neither a listing size nor Content-Length, the total becomes the bytes
                // received, so a finished run reads as complete.
                downloadProgress.totalBytes = totalBytes;
            }
            
            log("Скачано " + totalBytes + " байт");
        }
        
        // Проверяем что скачанный файл валиден
        try (ZipFile zipFile = new ZipFile(tempFile.toFile())) {
            // A temp file that fails to open as a zip, or has no entries, is deleted and reported
            // as an exception so the retry loop tries again.
            int fileCount = zipFile.size();
            if (fileCount > 0) {
                log("Ресурспак валиден, содержит " + fileCount + " файлов");
            } else {
                throw new Exception("ZIP файл пустой");
            }
        } catch (Exception e) {
            System.err.println("[VlastConnect] Скачанный файл не является валидным ZIP: " + e.getMessage());
            Files.deleteIfExists(tempFile);
            throw new Exception("Невалидный ZIP файл: " + e.getMessage());
        }
        
        // Удаляем старый ресурспак с повторными попытками и перемещаем временный файл на место основного
        deleteFileWithRetry(resourcePackFile);
        // The old file is deleted only after the new one passed the zip check, so a bad download
        // leaves the previous pack in place. REPLACE_EXISTING still covers the case where that
        // delete gave up.
        try {
            Files.move(tempFile, resourcePackFile, StandardCopyOption.REPLACE_EXISTING);
            log("Ресурспак сохранен: " + resourcePackFile);
        } catch (Exception e) {
            log("Ошибка при перемещении файла: " + e.getMessage());
            // The temp file is deleted and the error is rethrown, which counts as a failed
            // attempt.
            Files.deleteIfExists(tempFile);
            throw e;
        }
    }
    
    /**
     * Удаление файла с повторными попытками и ожиданием
     */
    private static void deleteFileWithRetry(Path file) {
        // A missing file returns at once. Otherwise up to three deletes are tried one second
        // apart, and if all fail the method only logs and returns normally, so callers continue.
        if (!Files.exists(file)) {
            return;
        }
        
        int maxRetries = 3;
        int retryDelayMs = 1000;
        
        for (int i = 1; i <= maxRetries; i++) {
            try {
                Files.delete(file);
                log("Файл удален: " + file.getFileName());
                return;
            } catch (Exception e) {
                log("Попытка " + i + " удаления файла неудачна: " + e.getMessage());
                
                if (i < maxRetries) {
                    try {
                        Thread.sleep(retryDelayMs);
                    } catch (InterruptedException ie) {
                        // An interrupt ends the retries early and leaves the interrupt flag set
                        // for the caller.
                        Thread.currentThread().interrupt();
                        break;
                    }
                } else {
                    log("Не удалось удалить файл после " + maxRetries + " попыток: " + file.getFileName());
                }
            }
        }
    }
    
    /**
     * Применение ресурспака в Minecraft
     */
    private static void applyResourcePack(Path resourcePackFile) {
        // The whole apply sequence, including the sleeps below, runs inside the task handed to
        // execute.
        class_310.method_1551().execute(() -> {
            try {
                log("Ресурспак готов к применению: " + resourcePackFile);
                
                // Принудительно перезагружаем ресурспаки
                class_310 client = class_310.method_1551();
                if (client != null) {
                    class_3283 resourcePackManager = client.method_1520();
                    if (resourcePackManager != null) {
                        // 1. Сначала отключаем старый ресурспак если он был активен
                        log("Отключаем старый текстурпак перед обновлением...");
                        // Uses the same name match as disableCurrentPackIfNeeded, so enabled packs
                        // whose name contains vlast_all are removed before the search for the new
                        // one.
                        List<class_3288> enabledPacks = new ArrayList<>(resourcePackManager.method_14444());
                        List<class_3288> packsToRemove = new ArrayList<>();
                        
                        for (class_3288 profile : enabledPacks) {
                            String displayName = profile.method_14457().getString().toLowerCase();
                            if (displayName.contains("vlast_all")) {
                                log("Найден старый текстурпак для отключения: " + profile.method_14457().getString());
                                packsToRemove.add(profile);
                            }
                        }
                        
                        // Удаляем найденные ресурспаки из активных списков
                        enabledPacks.removeAll(packsToRemove);
                        
                        if (!packsToRemove.isEmpty()) {
                            // The enabled list is written back only when something was removed.
                            resourcePackManager.method_14447(enabledPacks.stream().map(class_3288::method_14463).toList());
                            log("Старый текстурпак отключен");
                            
                            // Даем время для освобождения файла
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                            }
                        }
                        
                        // 2. Обновляем список доступных ресурспаков
                        log("Обновляем список ресурспаков...");
                        resourcePackManager.method_14445();
                        
                        // 3. Даем время на обновление файловой системы
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                        
                        // 4. Ищем наш ресурспак в списке доступных
                        boolean found = false;
                        class_3288 newPackProfile = null;
                        
                        // Takes the first profile whose lowercased name contains vlast_all, so
                        // when several match, the order of method_14441 decides which one is used.
                        for (class_3288 profile : resourcePackManager.method_14441()) {
                            String displayName = profile.method_14457().getString().toLowerCase();
                            
                            log("Проверяем ресурспак: " + profile.method_14457().getString());
                            
                            if (displayName.contains("vlast_all")) {
                                log("Найден наш ресурспак: " + profile.method_14457().getString());
                                newPackProfile = profile;
                                found = true;
                                break;
                            }
                        }
                        
                        if (found && newPackProfile != null) {
                            // 5. Активируем ресурспак (перемещаем в конец списка активных)
                            enabledPacks = new ArrayList<>(resourcePackManager.method_14444());
                            enabledPacks.remove(newPackProfile); // Убираем если уже там
                            enabledPacks.add(newPackProfile); // Добавляем в конец
                            
                            resourcePackManager.method_14447(enabledPacks.stream().map(class_3288::method_14463).toList());
                            log("Новый ресурспак включен: " + newPackProfile.method_14457().getString());
                        } else {
                            log("Наш ресурспак не найден среди доступных. Возможно, нужно перезапустить игру.");
                        }
                        
                        // 6. Принудительная перезагрузка ResourceManager
                        log("Перезагружаем ResourceManager для применения ресурспака");
                        // Called whether or not the pack was found; unlike in
                        // disableCurrentPackIfNeeded, its returned future is not awaited.
                        client.method_1521();
                    }
                }
                
                // Очищаем статус
                downloadProgress.status = "";
                
            } catch (Exception e) {
                System.err.println("[VlastConnect] Ошибка при применении ресурспака: " + e.getMessage());
                e.printStackTrace();
                downloadProgress.status = "";
                showToast(translate("vlastconnect.toast.error"), translate("vlastconnect.resourcepack.download_failed"));
            }
        });
    }
    
    /**
     * Показать toast уведомление
     */
    private static void showToast(String title, String message) {
        // Does nothing if method_1551 or method_1566 returns null. Callers here pass translated
        // strings or exception messages.
        class_310 client = class_310.method_1551();
        if (client != null && client.method_1566() != null) {
            class_370.method_27024(
                    client.method_1566(),
                    class_370.class_9037.field_47588,
                    class_2561.method_43470(title),
                    class_2561.method_43470(message)
            );
        }
    }
    
    /**
     * Проверка и автоматическая загрузка при игровой загрузке
     */
    public static void checkAndDownloadOnStart() {
        // Проверяем, есть ли игрок в whitelist перед скачиванием
        if (!WhitelistClient.isAllowedCurrentPlayer()) {
            // This check runs before the config check and prints even when debug logs are off.
            System.out.println("[VlastConnect] Пропуск автоскачивания ресурспака: игрок не в whitelist");
            return;
        }
        
        // downloadAndApplyResourcePack checks the same flag again, so with the flag off this check
        // also skips that method's log line.
        if (VlastconnectConfig.INSTANCE.autoDownloadResourcePack) {
            log(translate("vlastconnect.resourcepack.checking_updates"));
            downloadAndApplyResourcePack();
        }
    }
    
    /**
     * Проверка наличия установленного ресурспака
     */
    public static boolean isResourcePackInstalled() {
        Path resourcePackFile = FabricLoader.getInstance()
            .getGameDir()
            .resolve(RESOURCEPACK_DIR)
            .resolve(RESOURCEPACK_FILE);
        
        // Checks only that the file exists, not that it is enabled or valid.
        return Files.exists(resourcePackFile);
    }
    
    /**
     * Проверка наличия обновлений ресурспака
     */
    public static boolean hasUpdateAvailable() {
        // Blocking: this makes the listing request on the caller's thread and runs the same date
        // comparison as the automatic run. A failed lookup reports no update, while an error
        // reading the local date reports one.
        try {
            ResourcePackInfo packInfo = getResourcePackInfo();
            if (packInfo == null) {
                return false;
            }
            
            return shouldDownloadResourcePack(packInfo);
        } catch (Exception e) {
            log(translate("vlastconnect.resourcepack.check_update_error") + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Асинхронная проверка обновлений
     */
    public static void checkForUpdatesAsync(Consumer<Boolean> callback) {
        // Runs the blocking check on the common pool and delivers the result through the client's
        // execute, passing false if the supplier failed. If method_1551 returns null, the callback
        // is never called.
        CompletableFuture.supplyAsync(() -> {
            try {
                return hasUpdateAvailable();
            } catch (Exception e) {
                log(translate("vlastconnect.resourcepack.check_update_error") + ": " + e.getMessage());
                return false;
            }
        }).whenComplete((hasUpdate, throwable) -> {
            class_310 client = class_310.method_1551();
            if (client != null) {
                client.execute(() -> {
                    if (throwable != null) {
                        callback.accept(false);
                    } else {
                        callback.accept(hasUpdate);
                    }
                });
            }
        });
    }
    
    /**
     * Получение информации о последнем ресурспаке с сервера
     */
    public static ResourcePackInfo getServerResourcePackInfo() {
        // Blocking call that returns null on any failure, like the internal lookup.
        return getResourcePackInfo();
    }
}
