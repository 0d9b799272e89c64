/*
 * Loads skin and cape images from resource ids, data: URLs, local files or HTTP(S) and registers
 * them as client textures; it also resolves player names to texture URLs through public profile
 * web services. loadSkinTextureAsync checks the source with isValidUrlOrPath and uses IN_FLIGHT to
 * stop duplicate work. On a four-thread daemon pool it reads the image with readImageFrom, passes
 * it through the ensure* checks and builds a class_1043, then hands registration and the success
 * callback to the client through execute. TEXTURE_SIZES is shared state: registration tasks write
 * the final width and height, download failures remove them, and getTextureSize reads them with a
 * 64x64 default. resolvePlayerNameToSkinUrlAsync runs on its own thread and reports back through
 * the client's execute.
 */
package valdarel.vlastskin.client.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextureLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger("VlastSkin");
    /**
     * Maps a texture id to {width, height}. It is a concurrent map because client-side tasks write
     * it while callers and getTextureSize may read it from other threads. A placeholder stores {1,
     * 1} and a finished load stores the image's real size.
     */
    private static final java.util.Map<class_2960, int[]> TEXTURE_SIZES = new java.util.concurrent.ConcurrentHashMap<>();
    private static final int MAX_TEXTURE_SIZE = 256;
    /**
     * Ids whose download is queued or running. Because Set.add is atomic, only the first of two
     * concurrent requests for the same id gets true and starts a download.
     */
    private static final java.util.Set<class_2960> IN_FLIGHT = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /**
     * Four worker threads, named VlastSkin-Download-1, -2 and so on from the counter. They are
     * daemon threads, so pending downloads never keep the JVM alive at exit.
     */
    private static final java.util.concurrent.ExecutorService DOWNLOAD_EXECUTOR = java.util.concurrent.Executors.newFixedThreadPool(4, new java.util.concurrent.ThreadFactory() {
        private final java.util.concurrent.atomic.AtomicInteger count = new java.util.concurrent.atomic.AtomicInteger(1);
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "VlastSkin-Download-" + count.getAndIncrement());
            t.setDaemon(true);
            return t;
        }
    });
    
    /**
     * Registers a 1x1 image under textureId so that something is bound before the real download
     * finishes. The size map then reports 1x1 for that id until a load replaces the entry.
     */
    public static void registerPlaceholder(class_2960 textureId) {
        class_310 client = class_310.method_1551();
        if (client == null) {
            System.err.println("[VlastSkin TextureLoader] MinecraftClient null");
            return;
        }
        
        // All texture work is wrapped in one task so the same code can run inline or be queued on
        // the client.
        Runnable task = () -> {
            try {
                // Создаем простое изображение 1x1 (пустое)
                class_1011 empty = new class_1011(1, 1, true);
                if (empty == null) {
                    System.err.println("[VlastSkin TextureLoader] Не удалось создать placeholder изображение для " + textureId);
                    return;
                }
                
                // Создаем текстуру
                class_1043 tex;
                try {
                    tex = new class_1043(empty);
                } catch (Exception e) {
                    System.err.println("[VlastSkin TextureLoader] Не удалось создать placeholder текстуру для " + textureId + ": " + e.getMessage());
                    // The image is closed here only because the texture that would own it could
                    // not be built.
                    empty.close();
                    return;
                }
                
                // Регистрируем текстуру
                client.method_1531().method_4616(textureId, tex);
                
                // Пытаемся записать размеры (опционально)
                try {
                    TEXTURE_SIZES.put(textureId, new int[]{1, 1});
                } catch (Throwable ignored) {}
            } catch (Throwable t) {
                System.err.println("[VlastSkin TextureLoader] Ошибка при регистрации placeholder " + textureId + ": " + t.getMessage());
                t.printStackTrace();
            }
        };
        
        try {
            // When method_18854 reports true the task runs inline. Otherwise it is queued through
            // execute, so the calling thread never touches the texture manager directly.
            if (client.method_18854()) {
                task.run();
            } else {
                client.execute(task);
            }
        } catch (Throwable t) {
            System.err.println("[VlastSkin TextureLoader] Ошибка при планировании задачи: " + t.getMessage());
            // If the check or the first dispatch throws, the task is queued once more through
            // execute as a second attempt.
            client.execute(task);
        }
    }
    
    /**
     * Same as the four-argument form with no success callback.
     */
    public static void loadSkinTextureAsync(String imageUrl, class_2960 textureId, boolean isCape) {
        loadSkinTextureAsync(imageUrl, textureId, isCape, null);
    }

    /**
     * Starts an asynchronous load of imageUrl into textureId. Sources that are empty or rejected
     * by isValidUrlOrPath return at once and never reach the pool. For example "Steve_1" is
     * refused here, while "vlastskin:standart.png" passes through the file-extension rule of
     * isLikelyFilePath.
     */
    public static void loadSkinTextureAsync(String imageUrl, class_2960 textureId, boolean isCape, Runnable onSuccess) {
        if (imageUrl == null || imageUrl.isEmpty()) {
            System.err.println("[VlastSkin TextureLoader] URL изображения пустой");
            IN_FLIGHT.remove(textureId);
            return;
        }
        
        // Валидация URL/пути
        if (!isValidUrlOrPath(imageUrl)) {
            System.err.println("[VlastSkin TextureLoader] Невалидный URL или путь: " + imageUrl + ". Используется стандартный скин Minecraft.");
            IN_FLIGHT.remove(textureId);
            return;
        }

        // A second request for an id that is already downloading does not start another download.
        // Its callback runs at once only if a size with both sides positive is already recorded,
        // for example {64, 64} from an earlier load. Otherwise that callback is dropped.
        if (!IN_FLIGHT.add(textureId)) {
            // Если загрузка уже идёт — вызвать коллбек при известных размерах и не загружать повторно
            try {
                int[] sz = TEXTURE_SIZES.get(textureId);
                if (sz != null && sz.length == 2 && sz[0] > 0 && sz[1] > 0 && onSuccess != null) {
                    onSuccess.run();
                }
            } catch (Throwable ignored) {}
            return;
        }

        // Everything below runs on a pool thread. The finally block removes the id from IN_FLIGHT
        // on every exit, including exits after earlier explicit removals.
        DOWNLOAD_EXECUTOR.submit(() -> {
            try {
                class_1011 image;
                try {
                    // короткая задержка перед загрузкой
                    try { Thread.sleep(150); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
                    image = readImageFrom(imageUrl, textureId);
                } catch (Exception e) {
                    System.err.println("[VlastSkin TextureLoader] Ошибка при чтении изображения с URL: " + imageUrl + " - " + e.getMessage() + ". Используется стандартный скин Minecraft.");
                    IN_FLIGHT.remove(textureId);
                    // On a read failure, the stored size and the registered texture for this id
                    // are cleared on the client thread. For that id, getTextureSize then falls
                    // back to 64x64.
                    class_310.method_1551().execute(() -> {
                        try {
                            TEXTURE_SIZES.remove(textureId);
                            try { class_310.method_1551().method_1531().method_4615(textureId); } catch (Throwable ignored2) {}
                        } catch (Throwable ignored) {}
                    });
                    return;
                }

                if (image == null) {
                    System.err.println("[VlastSkin TextureLoader] Не удалось прочитать изображение с URL: " + imageUrl + ". Используется стандартный скин Minecraft.");
                    IN_FLIGHT.remove(textureId);
                    class_310.method_1551().execute(() -> {
                        try {
                            TEXTURE_SIZES.remove(textureId);
                            try { class_310.method_1551().method_1531().method_4615(textureId); } catch (Throwable ignored2) {}
                        } catch (Throwable ignored) {}
                    });
                    return;
                }

                // The image passes through ensureSupportedSize first. Skins then go through
                // ensureSkinSize and capes through ensureCapeSize. Each of these returns either
                // the same image or null.
                class_1011 processed = ensureSupportedSize(image);
                if (processed == null) {
                    System.err.println("[VlastSkin TextureLoader] Не удалось обработать изображение с URL: " + imageUrl + ". Используется стандартный скин Minecraft.");
                    IN_FLIGHT.remove(textureId);
                    return;
                }
                if (!isCape) {
                    processed = ensureSkinSize(processed);
                    if (processed == null) {
                        System.err.println("[VlastSkin TextureLoader] Не удалось нормализовать скин с URL: " + imageUrl + ". Используется стандартный скин Minecraft.");
                        IN_FLIGHT.remove(textureId);
                        return;
                    }
                }
                if (isCape) {
                    processed = ensureCapeSize(processed);
                    if (processed == null) {
                        System.err.println("[VlastSkin TextureLoader] Не удалось обработать плащ с URL: " + imageUrl + ". Используется стандартный скин Minecraft.");
                        IN_FLIGHT.remove(textureId);
                        return;
                    }
                }
                final int w = processed.method_4307();
                final int h = processed.method_4323();

                // Валидация размеров
                if (w <= 0 || h <= 0) {
                    System.err.println("[VlastSkin TextureLoader] Некорректные размеры изображения " + w + "x" + h + " для " + textureId + ". Используется стандартный скин Minecraft.");
                    processed.close();
                    IN_FLIGHT.remove(textureId);
                    return;
                }

                class_1043 tex;
                try {
                    // The texture object is built on the pool thread. Only its registration is
                    // deferred to the client.
                    tex = new class_1043(processed);
                } catch (Exception e) {
                    System.err.println("[VlastSkin TextureLoader] Не удалось создать NativeImageBackedTexture для " + textureId + ": " + e.getMessage() + ". Используется стандартный скин Minecraft.");
                    try { processed.close(); } catch (Throwable ignored) {}
                    IN_FLIGHT.remove(textureId);
                    return;
                }

                // Runs on the client. The size is recorded first, method_4615 is then called on
                // the id with any failure ignored, and only then is the new texture registered and
                // the callback run. This means the size entry is written even when the null-image
                // check below stops the registration.
                class_310.method_1551().execute(() -> {
                    try {
                        TEXTURE_SIZES.put(textureId, new int[]{w, h});
                        try { class_310.method_1551().method_1531().method_4615(textureId); } catch (Throwable ignored) {}
                        
                        // Дополнительная валидация перед регистрацией
                        if (tex.method_4525() == null) {
                            System.err.println("[VlastSkin TextureLoader] NativeImageBackedTexture имеет null изображение для " + textureId);
                            return;
                        }
                        
                        class_310.method_1551().method_1531().method_4616(textureId, tex);
                        if (onSuccess != null) {
                            onSuccess.run();
                        }
                    } catch (Throwable t) {
                        System.err.println("[VlastSkin TextureLoader] Ошибка при регистрации текстуры " + textureId + ": " + t.getMessage());
                        t.printStackTrace();
                    }
                });
            } catch (Exception e) {
                System.err.println("[VlastSkin TextureLoader] Исключение в потоке загрузки: " + e.getMessage() + ". Используется стандартный скин Minecraft.");
                e.printStackTrace();
            } finally {
                // This removal can run before the queued registration task does. A new request
                // arriving in that gap starts a fresh download.
                IN_FLIGHT.remove(textureId);
            }
        });
    }
    
    /**
     * Чтение изображения из ресурса Minecraft (namespace:path), с HTTP(S) или data: URL, либо из локального файла.
     */
    private static class_1011 readImageFrom(String imageUrl, class_2960 textureId) {
        // Returns a decoded class_1011 or null and never throws for a bad source. The checks run
        // in a fixed order: resource id, the bare-name block, data: URL, local file, then HTTP(S).
        // The first branch that matches decides the outcome.
        if (imageUrl == null || imageUrl.isEmpty()) {
            LOGGER.warn("VlastSkin: imageUrl is null or empty for {}", textureId);
            return null;
        }
        
        // Проверка на ресурсы Minecraft в формате "namespace:path"
        String trimmedUrl = imageUrl.trim();
        // A colon without "://" and without a file: prefix is first tried as a namespace:path
        // resource id, for example "vlastskin:standart.png". If parsing throws, the value falls
        // through to the URL and path checks below.
        if (trimmedUrl.contains(":") && !trimmedUrl.contains("://") && !trimmedUrl.startsWith("file:")) { // file:/путь — файл, не ресурс
            try {
                class_2960 resourceId = class_2960.method_12829(trimmedUrl);
                if (resourceId != null) {
                    // orElseThrow raises when the resource is absent, and the surrounding catch
                    // turns that into a null result.
                    try (InputStream inputStream = class_310.method_1551().method_1478()
                            .method_14486(resourceId)
                            .orElseThrow()
                            .method_14482()) {
                        return class_1011.method_4309(inputStream);
                    } catch (Exception e) {
                        LOGGER.warn("VlastSkin: failed to load resource {}: {}", trimmedUrl, e.getMessage());
                        return null;
                    }
                }
            } catch (Exception e) {
                // Не является валидным ResourceLocation, продолжаем обработку как URL/путь
            }
        }
        
        // Блокировка: проверяем, не является ли это просто именем игрока (без протокола, без слешей, без двоеточий)
        boolean hasProtocol = trimmedUrl.contains("://");
        boolean hasSlashes = trimmedUrl.contains("/") || trimmedUrl.contains("\\");
        boolean hasColon = trimmedUrl.contains(":");
        // A bare word of letters, digits and underscores, such as "Notch", is treated as a player
        // name and is refused rather than fetched.
        boolean looksLikePlayerName = !hasProtocol && !hasSlashes && !hasColon && trimmedUrl.matches("^[a-zA-Z0-9_]+$");
        
        if (looksLikePlayerName) {
            LOGGER.warn("VlastSkin: BLOCKED - looks like player name '{}', not a URL (textureId: {}). Using default Minecraft skin.", trimmedUrl, textureId);
            return null;
        }
        
        // Проверка: это точно URL/путь? (начинается с http://, https://, data:, file: или содержит только буквы/цифры/подчеркивания без специальных символов)
        boolean looksLikeValidUrl = trimmedUrl.startsWith("http://") || trimmedUrl.startsWith("https://") 
            || trimmedUrl.startsWith("data:") || trimmedUrl.startsWith("file:") 
            || isLikelyFilePath(trimmedUrl) 
            || !trimmedUrl.matches("^[a-zA-Z0-9_]+$"); // Если содержит не только буквы, считаем это потенциальным URL/путем
        
        // The same bare-word rule is applied a second time, after the broader URL-shape check.
        if (!looksLikeValidUrl && trimmedUrl.matches("^[a-zA-Z0-9_]+$")) {
            // Это похоже на имя игрока, блокируем
            LOGGER.warn("VlastSkin: BLOCKED - detected player name '{}' in URL check (textureId: {}). Using default Minecraft skin.", trimmedUrl, textureId);
            return null;
        }

        // The data: branch parses the untrimmed imageUrl. For "data:image/png;base64,AAAA", comma
        // is 21, meta becomes "image/png;base64" and the payload is Base64-decoded. Without the
        // ;base64 suffix the payload is percent-decoded.
        if (imageUrl.startsWith("data:")) {
            int comma = imageUrl.indexOf(',');
            if (comma <= 0) {
                LOGGER.warn("VlastSkin: invalid data URL for {}", textureId);
                return null;
            }
            String meta = imageUrl.substring(5, comma); // without 'data:'
            String dataPart = imageUrl.substring(comma + 1);
            byte[] bytes;
            if (meta.endsWith(";base64")) {
                bytes = Base64.getDecoder().decode(dataPart);
            } else {
                // URL-encoded
                bytes = URLDecoder.decode(dataPart, StandardCharsets.ISO_8859_1).getBytes(StandardCharsets.ISO_8859_1); // %XX — байты, не UTF-8
            }
            try (java.io.ByteArrayInputStream bais = new java.io.ByteArrayInputStream(bytes)) {
                return class_1011.method_4309(bais);
            } catch (IOException e) {
                LOGGER.warn("VlastSkin: failed to read image from data URL: {}", e.getMessage());
                return null;
            }
        }

        // Обработка локальных путей через абсолютный путь или file: URI
        if (isLikelyFilePath(imageUrl)) {
            // Every backslash-followed-by-quote pair is stripped before the path is parsed.
            String trimmed = imageUrl.trim().replace("\\\"", "");
            try {
                java.nio.file.Path path;
                if (trimmed.startsWith("file:")) {
                    try {
                        path = java.nio.file.Paths.get(new java.net.URI(trimmed));
                    } catch (Exception uriEx) {
                        String withoutScheme = trimmed.replaceFirst("^file:(/{2,3})?", "");
                        path = java.nio.file.Paths.get(withoutScheme);
                    }
                } else {
                    path = java.nio.file.Paths.get(trimmed);
                }
                
                if (!java.nio.file.Files.exists(path)) {
                    LOGGER.warn("VlastSkin: file does not exist {}", path);
                    return null;
                }
                
                try (InputStream fis = java.nio.file.Files.newInputStream(path)) {
                    return class_1011.method_4309(fis);
                }
            } catch (Exception e) {
                LOGGER.warn("VlastSkin: failed to read local file {}", imageUrl, e);
                return null;
            }
        }

        // Финальная проверка перед созданием URL: если это выглядит как имя игрока, блокируем
        if (!trimmedUrl.contains("://") && !trimmedUrl.contains("/") && !trimmedUrl.contains("\\") 
            && !trimmedUrl.contains(":") && trimmedUrl.matches("^[a-zA-Z0-9_]+$")) {
            LOGGER.warn("VlastSkin: FINAL BLOCK - player name '{}' detected before URL creation (textureId: {}). Using default Minecraft skin.", trimmedUrl, textureId);
            return null;
        }

        // Обычный HTTP/HTTPS с таймаутами и follow-redirects
        try {
            URL url;
            try {
                url = new URL(imageUrl);
            } catch (java.net.MalformedURLException e) {
                // Если URL не валидный, это может быть имя игрока - блокируем
                LOGGER.warn("VlastSkin: URL creation test failed for '{}' (textureId: {}): {}. Using default Minecraft skin.", 
                    imageUrl, textureId, e.getMessage());
                return null;
            }
            
            // Every scheme that is not HTTP(S) fails this cast. The ClassCastException is caught
            // below, and the method returns null.
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(true);
            // The connection timeout is 5 s and the read timeout is 10 s, so a stalled host ties
            // up a pool thread for a bounded time.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("User-Agent", "VlastSkin/1.0");
            
            try (InputStream inputStream = connection.getInputStream()) {
                return class_1011.method_4309(inputStream);
            }
        } catch (java.net.MalformedURLException e) {
            // Это не валидный URL (возможно, имя игрока) - логируем и возвращаем null
            LOGGER.warn("VlastSkin: invalid URL format (likely player name): {} - {} (textureId: {}). Using default Minecraft skin.", 
                imageUrl, e.getMessage(), textureId);
            return null;
        } catch (Exception e) {
            LOGGER.warn("VlastSkin: failed to load image from URL {} (textureId: {}): {}. Using default Minecraft skin.", 
                imageUrl, textureId, e.getMessage());
            return null;
        }
    }

    private static boolean isLikelyFilePath(String value) {
        if (value == null) return false;
        String v = value.trim();
        if (v.isEmpty()) return false;
        if (v.startsWith("file:")) return true;
        // Windows path: C:\ or C:/
        if (v.length() >= 3 && Character.isLetter(v.charAt(0)) && v.charAt(1) == ':' && (v.charAt(2) == '\\' || v.charAt(2) == '/')) return true;
        // UNC path: \\server\share
        if (v.startsWith("\\\\")) return true;
        // Relative paths
        if (v.startsWith("./") || v.startsWith(".\\") || v.startsWith("/")) return true;
        // Extension based heuristic
        int dot = v.lastIndexOf('.');
        if (dot > 0) {
            String ext = v.substring(dot + 1).toLowerCase(java.util.Locale.ROOT);
            if (ext.equals("png") || ext.equals("jpg") || ext.equals("jpeg") || ext.equals("gif")) {
                return !(v.startsWith("http://") || v.startsWith("https://"));
            }
        }
        return false;
    }
    
    /**
     * Проверка на валидность URL или пути
     * Не позволяет использовать ники игроков как URL
     */
    private static boolean isValidUrlOrPath(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        String v = value.trim();
        
        // Если это явно URL (http://, https://, data:, file:), считаем валидным
        if (v.startsWith("http://") || v.startsWith("https://") || v.startsWith("data:") || v.startsWith("file:")) {
            return true;
        }
        
        // Если это путь к файлу, считаем валидным
        if (isLikelyFilePath(v)) {
            return true;
        }
        
        // Если содержит только буквы/цифры/подчеркивания и нет ://, /, \, :, это скорее всего ник игрока
        if (!v.contains("://") && !v.contains("/") && !v.contains("\\") && !v.contains(":")) {
            // Проверяем, не является ли это просто именем игрока
            if (v.matches("^[a-zA-Z0-9_]+$")) {
                return false; // Это просто ник игрока, не URL
            }
        }
        
        // Если содержит URL-подобные признаки, считаем валидным
        if (v.contains("://") || v.contains("/") || v.contains("\\") || v.contains(":")) {
            try {
                new URL(v);
                return true; // Валидный URL
            } catch (java.net.MalformedURLException e) {
                return false; // Невалидный URL
            }
        }
        
        // По умолчанию считаем невалидным
        return false;
    }

    /**
     * Асинхронное разрешение ника игрока в ссылки на скин и плащ через API Mojang.
     * Если сессионный профиль не дал ссылку на скин, используется crafatar.com;
     * при ошибке возвращается стандартный скин.
     */
    public static void resolvePlayerNameToSkinUrlAsync(String playerName, java.util.function.BiConsumer<String,String> onResolved) {
        // An empty or null name yields the bundled resource id right away, queued through execute
        // like every other answer.
        if (playerName == null || playerName.isEmpty()) {
            // Использовать стандартный скин Minecraft вместо crafatar
            class_310.method_1551().execute(() -> onResolved.accept("vlastskin:standart.png", null));
            return;
        }
        String defaultSkinPath = "vlastskin:standart.png";
        // Runs on one new thread per call. The chain is name to id, then session profile, then the
        // fallback skin URL built from the id. A timeout or any Exception in the outer steps leads
        // to defaultSkinPath.
        new Thread(() -> {
            try {
                // 1) player name -> uuid
                String idUrl = System.getProperty("vlastskin.mojang", "https://api.mojang.com") + "/users/profiles/minecraft/" + playerName;
                java.net.HttpURLConnection c = (java.net.HttpURLConnection) new URL(idUrl).openConnection();
                c.setInstanceFollowRedirects(true);
                c.setConnectTimeout(5000);
                c.setReadTimeout(10000);
                c.setRequestProperty("User-Agent", "VlastSkin/1.0");
                try (InputStream is = c.getInputStream()) {
                    String json = new String(is.readAllBytes(), StandardCharsets.UTF_8);
                    String id = extractJsonField(json, "id");
                    // A response without an id throws here, so the outer catch delivers the
                    // default skin.
                    if (id == null || id.isEmpty()) throw new IllegalStateException("uuid not found");

                    // 2) session server profile -> textures (skin + cape)
                    try {
                        // This request and the fallback URL below read the same vlastskin.mojang
                        // property as the first request. Only their default hosts differ.
                        java.net.HttpURLConnection pc = (java.net.HttpURLConnection) new URL(System.getProperty("vlastskin.mojang", "https://sessionserver.mojang.com") + "/session/minecraft/profile/" + id + "?unsigned=false").openConnection();
                        pc.setInstanceFollowRedirects(true);
                        pc.setConnectTimeout(5000);
                        pc.setReadTimeout(10000);
                        pc.setRequestProperty("User-Agent", "VlastSkin/1.0");
                        try (InputStream ips = pc.getInputStream()) {
                            String pjson = new String(ips.readAllBytes(), StandardCharsets.UTF_8);
                            String[] textureUrls = extractTextureUrlsFromSessionProfile(pjson);
                            String textureUrl = textureUrls[0];
                            String capeUrl = textureUrls[1];
                            // The cape URL is passed along only when a skin URL was found, and it
                            // may be null. When no skin URL is found, execution falls through to
                            // the fallback.
                            if (textureUrl != null && !textureUrl.isEmpty()) {
                                class_310.method_1551().execute(() -> onResolved.accept(textureUrl, capeUrl));
                                return;
                            }
                        }
                    } catch (Exception e2) {
                        // Fallback ниже на crafatar
                    }

                    // 3) fallback on crafatar
                    String finalUrl = System.getProperty("vlastskin.mojang", "https://crafatar.com") + "/skins/" + id;
                    class_310.method_1551().execute(() -> onResolved.accept(finalUrl, null));
                }
            } catch (java.net.SocketTimeoutException timeout) {
                // Таймаут - используем стандартный скин Minecraft
                class_310.method_1551().execute(() -> onResolved.accept(defaultSkinPath, null));
            } catch (Exception e) {
                // Любая другая ошибка (например, 404) - используем стандартный скин Minecraft
                class_310.method_1551().execute(() -> onResolved.accept(defaultSkinPath, null));
            }
        }, "VlastSkin-NameResolve").start();
    }
    
    /**
     * Adapter for callers that need only the skin URL. The cape URL is discarded.
     */
    public static void resolvePlayerNameToSkinUrlAsync(String playerName, java.util.function.Consumer<String> onResolved) {
        resolvePlayerNameToSkinUrlAsync(playerName, (skinUrl, capeUrl) -> onResolved.accept(skinUrl));
    }

    /**
     * Returns the recorded {width, height} for id, or a fresh {64, 64} when id is null or unknown.
     */
    public static int[] getTextureSize(class_2960 id) {
        if (id == null) return new int[]{64, 64};
        try {
            return TEXTURE_SIZES.getOrDefault(id, new int[]{64, 64});
        } catch (Throwable ignored) {
            return new int[]{64, 64};
        }
    }
    
    /**
     * Returns the same image when both of its sides are positive. Otherwise it closes the image
     * and returns null, so the caller must not use src after a null result.
     */
    private static class_1011 ensureSupportedSize(class_1011 src) {
        if (src == null) {
            LOGGER.warn("VlastSkin: source image is null in ensureSupportedSize");
            return null;
        }
        
        try {
            int w = src.method_4307();
            int h = src.method_4323();
            
            if (w <= 0 || h <= 0) {
                LOGGER.warn("VlastSkin: invalid source image dimensions {}x{}", w, h);
                src.close();
                return null;
            }
            
            return src;
        } catch (Throwable t) {
            LOGGER.warn("VlastSkin: error in ensureSupportedSize", t);
            try {
                src.close();
            } catch (Exception ignored) {}
            return null;
        }
    }

    /**
     * Finds the first "field" token, the colon after it and the quoted text after that colon. For
     * {"id":"abc"}, idx is 1, colon is 5, q1 is 6 and q2 is 10, which gives "abc". Only quoted
     * values are read, and any exception yields null.
     */
    private static String extractJsonField(String json, String field) {
        try {
            int idx = json.indexOf("\"" + field + "\"");
            if (idx < 0) return null;
            int colon = json.indexOf(':', idx);
            int q1 = json.indexOf('"', colon + 1);
            int q2 = json.indexOf('"', q1 + 1);
            if (q1 <= 0 || q2 <= q1) return null;
            return json.substring(q1 + 1, q2);
        } catch (Exception e) { return null; }
    }

    /**
     * Takes the first "value" string after "properties", Base64-decodes it as UTF-8, and reads the
     * first "url" after "SKIN" and the first after "CAPE". A missing part leaves its slot null. An
     * exception keeps whatever had already been found, so the result array itself is never null.
     */
    private static String[] extractTextureUrlsFromSessionProfile(String json) {
        String[] result = new String[2]; // [0] skin, [1] cape
        try {
            int pidx = json.indexOf("\"properties\"");
            if (pidx < 0) return result;
            int vidx = json.indexOf("\"value\"", pidx);
            if (vidx < 0) return result;
            // Adding 7 skips the seven characters of the quoted "value" token, and adding 5 below
            // skips the quoted "url" token.
            int q1 = json.indexOf('"', vidx + 7);
            int q2 = json.indexOf('"', q1 + 1);
            if (q1 < 0 || q2 < 0) return result;
            String b64 = json.substring(q1 + 1, q2);
            String decoded = new String(Base64.getDecoder().decode(b64), StandardCharsets.UTF_8);
            // extract SKIN url
            int tIdx = decoded.indexOf("\"SKIN\"");
            if (tIdx >= 0) {
                int urlIdx = decoded.indexOf("\"url\"", tIdx);
                if (urlIdx >= 0) {
                    int u1 = decoded.indexOf('"', urlIdx + 5);
                    int u2 = decoded.indexOf('"', u1 + 1);
                    if (u1 > 0 && u2 > u1) {
                        result[0] = decoded.substring(u1 + 1, u2);
                    }
                }
            }
            // extract CAPE url
            int cIdx = decoded.indexOf("\"CAPE\"");
            if (cIdx >= 0) {
                int urlIdx = decoded.indexOf("\"url\"", cIdx);
                if (urlIdx >= 0) {
                    int u1 = decoded.indexOf('"', urlIdx + 5);
                    int u2 = decoded.indexOf('"', u1 + 1);
                    if (u1 > 0 && u2 > u1) {
                        result[1] = decoded.substring(u1 + 1, u2);
                    }
                }
            }
        } catch (Exception ignored) {}
        return result;
    }

    /**
     * Only checks for null. Any non-null cape image is returned unchanged, whatever its size.
     */
    private static class_1011 ensureCapeSize(class_1011 image) {
        // Простая валидация - проверяем, что изображение не null
        if (image == null) {
            LOGGER.warn("VlastSkin: cape image is null in ensureCapeSize");
            return null;
        }
        
        // Вернуть исходное изображение без модификаций
        return image;
    }

    /**
     * Only checks for null. Any non-null skin image is returned unchanged, whatever its size.
     */
    private static class_1011 ensureSkinSize(class_1011 image) {
        if (image == null) {
            LOGGER.warn("VlastSkin: skin image is null in ensureSkinSize");
            return null;
        }
        
        // Возвращаем исходное изображение без модификаций
        return image;
    }
}
