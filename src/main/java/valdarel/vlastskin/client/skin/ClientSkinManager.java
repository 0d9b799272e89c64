/*
 * Keeps client-side skin state per player UUID in static maps shared by every method: raw skin
 * JSON, the arm model, and skin and cape texture identifiers. Skin JSON arrives from two network
 * receivers or from sendSkinUpdate. It is stored in cachedSkins and then passed to
 * updatePlayerSkin. That method parses it with SkinData and starts asynchronous TextureLoader
 * loads, whose callbacks fill skinTextures and capeTextures. applyLocalSkin and applyLocalCape
 * start their own loads for the own player. Outgoing requests are queued by requestPlayerSkin and
 * only leave when tick is called repeatedly. Renderers read results through getSkinTexture,
 * getCapeTexture and isSlim, and the ThreadLocal fields carry per-thread preview state.
 */
package valdarel.vlastskin.client.skin;

import valdarel.vlastskin.client.config.ConfigManager;
import valdarel.vlastskin.client.util.TextureLoader;
import valdarel.vlastskin.network.payload.SkinRequestPayload;
import valdarel.vlastskin.network.payload.SkinResponsePayload;
import valdarel.vlastskin.network.payload.SkinUpdatePayload;
import valdarel.vlastskin.skin.SkinData;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1657;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_746;

/**
 * All members are static, so there is one set of caches per running client, visible to every
 * caller.
 */
public class ClientSkinManager {
    /**
     * Raw skin JSON per player. An empty string is a valid value: updatePlayerSkin treats it as a
     * reset, and hasCachedSkin treats it as no skin.
     */
    private static final Map<UUID, String> cachedSkins = new HashMap<>();
    /**
     * Filled only from TextureLoader completion callbacks, so a player appears here only after its
     * load reports back; until then getSkinTexture returns null or the previous identifier.
     */
    private static final Map<UUID, class_2960> skinTextures = new HashMap<>();
    // Модель игрока (slim/default) по UUID
    private static final Map<UUID, String> skinModels = new HashMap<>();
    // Кэш текстур плащей
    private static final Map<UUID, class_2960> capeTextures = new HashMap<>();

    // Local cache for own skin
    private static String localSkinData = "";

    // Thread-local для передачи UUID текущего рендерящегося игрока
    public static final ThreadLocal<UUID> CURRENT_FIRST_PERSON_PLAYER = new ThreadLocal<>();
    public static final ThreadLocal<UUID> CURRENT_RENDER_PLAYER = new ThreadLocal<>();
    /**
     * isSlim reads this together with PREVIEW_SLIM; both must be set on the rendering thread for
     * the override to apply, and a value stays on that thread until it is set again or removed.
     */
    public static final ThreadLocal<UUID> CURRENT_PREVIEW_PLAYER = new ThreadLocal<>();

    // Текущее превью скина и его модель
    public static final ThreadLocal<class_2960> PREVIEW_TEXTURE = new ThreadLocal<>();
    public static final ThreadLocal<Boolean> PREVIEW_SLIM = new ThreadLocal<>();

    // ThreadLocal флаг, что сейчас идёт отрисовка предпросмотра
    public static final ThreadLocal<Boolean> IN_PREVIEW_RENDER = new ThreadLocal<>();

    // Thread-safe collection for pending skin requests
    private static final ConcurrentLinkedQueue<UUID> pendingSkinRequests = new ConcurrentLinkedQueue<>();

    // Queue for rate-limiting skin requests
    private static final Queue<UUID> requestQueue = new ConcurrentLinkedQueue<>();
    /**
     * Caps how many queued UUIDs one tick call polls; with five queued, three calls send 2, 2 and
     * then 1.
     */
    private static final int MAX_REQUESTS_PER_TICK = 2;

    /**
     * Registers two receivers that differ only in the accessor used for the UUID and in their log
     * text. Each validates inside the receiver, then defers caching and updatePlayerSkin through
     * execute, so the static maps are written from that executor rather than from the network
     * callback.
     */
    public static void registerClientHandlers() {
        try {
            // Обработчик получения обновлений скинов от других игроков
            ClientPlayNetworking.registerGlobalReceiver(SkinUpdatePayload.ID, (payload, context) -> {
                try {
                    UUID playerUuid = payload.playerUuid();
                    String skinData = payload.skinData();

                    // Validate data
                    if (playerUuid == null || skinData == null) {
                        System.err.println("[VlastSkin Client] Получены некорректные данные в SkinUpdatePayload");
                        return;
                    }

                    class_310.method_1551().execute(() -> {
                        try {
                            if (ConfigManager.isDebugEnabled()) {
                                System.out.println("[VlastSkin Client] Received skin update for player " + playerUuid +
                                        ", data: " + skinData.substring(0, Math.min(50, skinData.length())) + "...");
                            }

                            // Caching comes first, so getCachedSkin returns the new JSON even if
                            // updatePlayerSkin then fails to parse it.
                            cachedSkins.put(playerUuid, skinData);
                            updatePlayerSkin(playerUuid, skinData);

                            if (ConfigManager.isDebugEnabled()) {
                                System.out.println("[VlastSkin Client] Applied skin update for player " + playerUuid);
                            }
                        } catch (Exception e) {
                            System.err.println("[VlastSkin Client] Ошибка при применении обновления скина: " + e.getMessage());
                            e.printStackTrace();
                        }
                    });
                } catch (Exception e) {
                    System.err.println("[VlastSkin Client] Ошибка при обработке SkinUpdatePayload: " + e.getMessage());
                    e.printStackTrace();
                }
            });

            // Обработчик ответов с данными скинов
            ClientPlayNetworking.registerGlobalReceiver(SkinResponsePayload.ID, (payload, context) -> {
                try {
                    // targetPlayer names the player whose skin this is, answering a
                    // SkinRequestPayload sent from tick or requestSkinFromServer.
                    UUID playerUuid = payload.targetPlayer();
                    String skinData = payload.skinData();

                    // Validate data
                    if (playerUuid == null || skinData == null) {
                        System.err.println("[VlastSkin Client] Получены некорректные данные в SkinResponsePayload");
                        return;
                    }

                    class_310.method_1551().execute(() -> {
                        try {
                            if (ConfigManager.isDebugEnabled()) {
                                System.out.println("[VlastSkin Client] Received skin response for player " + playerUuid +
                                        ", data: " + skinData.substring(0, Math.min(50, skinData.length())) + "...");
                            }

                            // Same order as in the update handler: cache, then apply.
                            cachedSkins.put(playerUuid, skinData);
                            updatePlayerSkin(playerUuid, skinData);

                            if (ConfigManager.isDebugEnabled()) {
                                System.out.println("[VlastSkin Client] Applied skin response for player " + playerUuid);
                            }
                        } catch (Exception e) {
                            System.err.println("[VlastSkin Client] Ошибка при применении ответа скина: " + e.getMessage());
                            e.printStackTrace();
                        }
                    });
                } catch (Exception e) {
                    System.err.println("[VlastSkin Client] Ошибка при обработке SkinResponsePayload: " + e.getMessage());
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            System.err.println("[VlastSkin Client] Критическая ошибка при регистрации обработчиков: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Добавляет запрос скина игрока в очередь с rate-limiting
     */
    public static void requestPlayerSkin(UUID playerUuid) {
        // contains only blocks duplicates that are still waiting; once tick has polled a UUID, the
        // same UUID can be queued again. A null UUID is ignored.
        if (playerUuid != null && !requestQueue.contains(playerUuid)) {
            requestQueue.add(playerUuid);
        }
    }

    /**
     * Обрабатывает очередь запросов скинов с rate-limiting
     */
    public static void tick() {
        class_310 client = class_310.method_1551();
        // Without field_1724 nothing is polled, so queued entries wait rather than being dropped.
        if (client.field_1724 == null || requestQueue.isEmpty()) {
            return;
        }

        // Обработать до MAX_REQUESTS_PER_TICK запросов за тик
        for (int i = 0; i < MAX_REQUESTS_PER_TICK; i++) {
            // poll returns null once the queue drains partway through the loop, ending it early.
            UUID playerUuid = requestQueue.poll();
            if (playerUuid == null) {
                break;
            }

            // An entry polled while canSend is false is discarded, not put back; requestPlayerSkin
            // must be called again for that player.
            if (ClientPlayNetworking.canSend(SkinRequestPayload.ID)) {
                ClientPlayNetworking.send(new SkinRequestPayload(playerUuid));
                // The UUID is added to pendingSkinRequests only after a successful send call, for
                // consumers of pollPendingRequest.
                pendingSkinRequests.add(playerUuid);
                if (ConfigManager.isDebugEnabled()) {
                    System.out.println("[VlastSkin Client] Sent skin request for " + playerUuid);
                }
            } else {
                if (ConfigManager.isDebugEnabled()) {
                    System.out.println("[VlastSkin Client] Cannot send skin request - channel not open for " + playerUuid);
                }
            }
        }
    }

    /**
     * Does nothing when field_1724 is null. Otherwise it stores the JSON as localSkinData and
     * under the own UUID, sends it, and applies it locally. The local apply runs whether or not
     * the server channel accepted the payload.
     */
    public static void sendSkinUpdate(String skinData) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 != null) {
            if (ConfigManager.isDebugEnabled()) {
                System.out.println("[VlastSkin Client] Sending skin to server for proper application...");
            }

            // Cache new skin for current player and apply directly
            localSkinData = skinData; // cache raw JSON for later sync
            UUID currentPlayerUuid = client.field_1724.method_5667();
            cachedSkins.put(currentPlayerUuid, skinData);

            // Send skin update to server
            sendSkinToServer(skinData);

            // Apply skin locally
            updatePlayerSkin(currentPlayerUuid, skinData);

            if (ConfigManager.isDebugEnabled()) {
                System.out.println("[VlastSkin Client] Skin sent to server for proper application");
            }
        }
    }

    /**
     * Sends the whole JSON as a SkinUpdatePayload tagged with the own UUID when the channel is
     * open; otherwise it only logs in debug mode. The closing debug line prints in both cases.
     */
    private static void sendSkinToServer(String skinData) {
        // Отправляем скин на сервер через плагин-сообщения
        class_310 client = class_310.method_1551();
        if (client.field_1724 != null) {
            try {
                if (ConfigManager.isDebugEnabled()) {
                    System.out.println("[VlastSkin Client] Отправляем скин на сервер через плагин-сообщения...");
                }

                // Логируем данные скина для отладки
                if (ConfigManager.isDebugEnabled()) {
                    System.out.println("[VlastSkin Client] Размер данных скина: " + skinData.length() + " символов");
                }

                if (ConfigManager.isDebugEnabled()) {
                    System.out.println("[VlastSkin Client] Skin Data Content: " + skinData); // Log raw JSON
                }

                // Verify channel is registered
                if (ClientPlayNetworking.canSend(SkinUpdatePayload.ID)) {
                    ClientPlayNetworking.send(new SkinUpdatePayload(client.field_1724.method_5667(), skinData));
                } else {
                    if (ConfigManager.isDebugEnabled()) {
                        System.out.println("[VlastSkin Client] Server does not support SkinUpdatePayload. Skipping send.");
                    }
                }

                if (ConfigManager.isDebugEnabled()) {
                    System.out.println("[VlastSkin Client] Скин отправлен на сервер через плагин-сообщения");
                }
            } catch (Exception e) {
                System.out.println("[VlastSkin Client] Ошибка при отправке скина на сервер: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Применяет скин для локального игрока, загружая текстуру по URL с опциональной моделью рук.
     */
    public static void applyLocalSkin(String url) {
        applyLocalSkin(url, "default");
    }

    /**
     * Unlike the network path, this builds the cached JSON itself from url, an empty second
     * argument, and the model, and it starts its texture loads directly instead of going through
     * updatePlayerSkin.
     */
    public static void applyLocalSkin(String url, String model) {
        if (url == null || url.isEmpty()) {
            System.err.println("[VlastSkin Client] URL скина пустой или null");
            return;
        }
        class_310 client = class_310.method_1551();
        class_746 player = client.field_1724;
        if (player == null) {
            System.err.println("[VlastSkin Client] Игрок не найден");
            return;
        }
        UUID uuid = player.method_5667();

        // ID текстуры скина для игрока
        class_2960 id = class_2960.method_60655("vlastskin", "skin_" + uuid.toString().replace("-", ""));
        // A null or empty model falls back to default, and any other value is stored unchanged;
        // isSlim later matches only slim, ignoring case.
        String effectiveModel = (model == null || model.isEmpty()) ? "default" : model;

        // Обновляем кэш в JSON формате
        SkinData sd = new SkinData(url, "", effectiveModel);
        String skinJson = sd.toJson();
        cachedSkins.put(uuid, skinJson);
        skinModels.put(uuid, effectiveModel);

        try {
            // Сначала создаём заглушку для мгновенной замены
            TextureLoader.registerPlaceholder(id);
            // Асинхронно подгружаем реальную текстуру скина
            TextureLoader.loadSkinTextureAsync(url, id, false, () -> {
                // The map is set only in the callback, so getSkinTexture keeps returning the
                // earlier value until this load completes.
                skinTextures.put(uuid, id);

                // Пересоздаём рендер-состояние, чтобы обновить текстуру на следующем кадре
                class_310.method_1551().execute(() -> {
                    try {
                        if (class_310.method_1551().field_1687 != null && player.method_5805()) {
                            // Повторная установка позиции обновляет внутреннее состояние рендера
                            player.method_5808(player.method_23317(), player.method_23318(), player.method_23321(), player.method_36454(), player.method_36455());
                        }
                    } catch (Exception e) {
                        System.err.println("[VlastSkin Client] Ошибка при обновлении рендеринга: " + e.getMessage());
                    }
                });
            });
        } catch (Exception e) {
            System.err.println("[VlastSkin Client] Ошибка при загрузке текстуры: " + e.getMessage());
            // В случае ошибки удаляем запись
            skinTextures.remove(uuid);
            e.printStackTrace();
        }

        // Также загружаем скин в ванильную текстуру игрока
        try {
            // A second load writes the same URL into the identifier returned by
            // method_52814().comp_1626(). No callback is passed, so nothing is recorded when it
            // finishes, and Throwable is caught so a failure here only logs.
            class_2960 vanillaSkinId = player.method_52814().comp_1626();
            if (vanillaSkinId != null) {
                TextureLoader.loadSkinTextureAsync(url, vanillaSkinId, false, null);
            }
        } catch (Throwable t) {
            System.err.println("[VlastSkin Client] Не удалось обновить vanilla текстуру: " + t.getMessage());
        }
    }

    /**
     * Локально применяет плащ (cape) для текущего игрока.
     */
    public static void applyLocalCape(String capeUrl) {
        class_310 client = class_310.method_1551();
        class_746 player = client.field_1724;
        if (player == null) return;
        UUID uuid = player.method_5667();
        // Пустой URL снимает плащ
        if (capeUrl == null || capeUrl.isEmpty()) {
            capeTextures.remove(uuid);
            return;
        }
        // The cape_ prefix keeps this identifier distinct from the skin_ identifier built from the
        // same UUID.
        class_2960 id = class_2960.method_60655("vlastskin", "cape_" + uuid.toString().replace("-", ""));
        // Старый плащ остаётся в кэше, пока не загрузится новый
        class_2960 prevCape = capeTextures.get(uuid);
        if (prevCape != null) {
            capeTextures.put(uuid, prevCape); // временно остаётся
        }

        TextureLoader.registerPlaceholder(id);
        TextureLoader.loadSkinTextureAsync(capeUrl, id, true, () -> capeTextures.put(uuid, id));

        // Обновляем кэш скина
        if (cachedSkins.containsKey(uuid)) {
            try {
                SkinData sd = SkinData.fromJson(cachedSkins.get(uuid));
                sd.setCape(capeUrl);
                cachedSkins.put(uuid, sd.toJson());
            } catch (Exception ignored) {}
        }
    }

    /**
     * Removes common JSON escape sequences from URL strings to recover original characters.
     */
    private static String unescapeJsonUrl(String s) {
        if (s == null || s.isEmpty()) return s;
        String out = s;
        try {
            // Common escapes: \u003d (=), \u0026 (&), \u003f (?), and \/ (/)
            out = out.replace("\\u003d", "=")
                     .replace("\\u0026", "&")
                     .replace("\\u003f", "?")
                     .replace("\\/", "/");
        } catch (Throwable ignored) {}
        return out;
    }

    public static String getCachedSkin(UUID playerUuid) {
        return cachedSkins.get(playerUuid);
    }

    /**
     * An entry holding an empty string, which means reset, is reported as having no skin.
     */
    public static boolean hasCachedSkin(UUID playerUuid) {
        return cachedSkins.containsKey(playerUuid) && !cachedSkins.get(playerUuid).isEmpty();
    }

    /**
     * Works in three stages: an empty string resets the player, otherwise the JSON is parsed and
     * the model stored, then skin and cape loads start independently. For example, JSON with a
     * texture URL, model slim and no cape stores slim, starts the skin load and removes any cape
     * at once. A missing texture URL leaves the current skin entry untouched. Any failure only
     * logs.
     */
    private static void updatePlayerSkin(UUID playerUuid, String skinData) {
        try {
            // Пустые данные = сброс скина игрока (/skin reset)
            if (playerUuid != null && "".equals(skinData)) {
                removeSkinTexture(playerUuid);
                capeTextures.remove(playerUuid);
                skinModels.remove(playerUuid);
                return;
            }
            if (playerUuid == null || skinData == null || skinData.isEmpty()) {
                System.err.println("[VlastSkin Client] Некорректные данные для обновления скина");
                return;
            }

            class_2960 skinId = class_2960.method_60655("vlastskin", "skin_" + playerUuid.toString().replace("-", ""));

            // fromJson runs before any map is written, so malformed JSON lands in the outer catch
            // with all maps unchanged.
            SkinData data = SkinData.fromJson(skinData);
            String url = data.getTexture();
            String model = data.getModel();
            String cape = data.getCape();

            if (ConfigManager.isDebugEnabled()) {
                System.out.println("[VlastSkin Client] Updating skin for " + playerUuid + " - URL: " + url + ", Model: " + model + ", Cape: " + cape);
            }

            // Всегда сохраняем модель
            skinModels.put(playerUuid, model != null ? model : "default");

            // Загрузка текстуры скина
            if (url != null && !url.isEmpty()) {
                try {
                    // Сначала создаём заглушку для мгновенной замены
                    TextureLoader.registerPlaceholder(skinId);
                    // Затем асинхронно загружаем реальную текстуру
                    TextureLoader.loadSkinTextureAsync(url, skinId, false, () -> {
                        skinTextures.put(playerUuid, skinId);
                        if (ConfigManager.isDebugEnabled()) {
                            System.out.println("[VlastSkin Client] Skin texture loaded for " + playerUuid);
                        }
                    });
                } catch (Exception e) {
                    System.err.println("[VlastSkin Client] Ошибка при загрузке текстуры скина для " + playerUuid + ": " + e.getMessage());
                    skinTextures.remove(playerUuid);
                }
            }

            // Загрузка текстуры плаща
            if (cape != null && !cape.isEmpty()) {
                try {
                    class_2960 capeId = class_2960.method_60655("vlastskin", "cape_" + playerUuid.toString().replace("-", ""));
                    TextureLoader.registerPlaceholder(capeId);
                    TextureLoader.loadSkinTextureAsync(cape, capeId, true, () -> {
                        capeTextures.put(playerUuid, capeId);
                        if (ConfigManager.isDebugEnabled()) {
                            System.out.println("[VlastSkin Client] Cape texture loaded for " + playerUuid);
                        }
                    });
                } catch (Exception e) {
                    System.err.println("Error loading cape: " + e.getMessage());
                }
            } else {
                capeTextures.remove(playerUuid);
            }
        } catch (Exception e) {
            System.err.println("[VlastSkin Client] Критическая ошибка при обновлении скина для " + playerUuid + ": " + e.getMessage());
            e.printStackTrace();
        }
    }

    // Returns the skin texture for a player, if it has been loaded
    public static class_2960 getSkinTexture(UUID playerUuid) {
        return skinTextures.get(playerUuid);
    }

    // Удаляет текстуру скина из кэша
    public static void removeSkinTexture(UUID playerUuid) {
        skinTextures.remove(playerUuid);
    }

    // Clears all cached skins and textures
    public static void clearCache() {
        cachedSkins.clear();
        skinTextures.clear();
        skinModels.clear();
        capeTextures.clear();
        localSkinData = "";
        class_310 client = class_310.method_1551();
        if (client != null && client.field_1724 != null) {
            client.execute(() -> {
                try {
                    client.method_1507(client.field_1755); // noop, just to force redraw
                } catch (Throwable ignored) {}
            });
        }
    }

    /**
     * Сбрасывает скин текущего игрока на ванильный.
     * Удаляет его записи из кэшей и принудительно обновляет рендеринг.
     */
    public static void resetToDefaultSkin() {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null) return;

        UUID currentPlayerUuid = client.field_1724.method_5667();

        // 1. Очищаем кэши игрока
        cachedSkins.remove(currentPlayerUuid);
        skinTextures.remove(currentPlayerUuid);
        skinModels.remove(currentPlayerUuid);
        capeTextures.remove(currentPlayerUuid);

        // 2. Принудительно обновляем рендеринг игрока в главном потоке
        client.execute(() -> {
            try {
                // Пересоздаём внутреннее состояние renderState игрока
                if (client.field_1687 != null) {
                    client.field_1724.method_5808(
                        client.field_1724.method_23317(),
                        client.field_1724.method_23318(),
                        client.field_1724.method_23321(),
                        client.field_1724.method_36454(),
                        client.field_1724.method_36455()
                    );
                }
                // Принудительно обновляем экран
                if (client.field_1755 != null) {
                    client.method_1507(client.field_1755);
                }
            } catch (Throwable ignored) {}
        });
    }

    // Определяет, использует ли игрок slim модель рук
    // Если рендерим превью, возвращаем флаг превью
    public static boolean isSlim(UUID playerUuid) {
        UUID previewUuid = CURRENT_PREVIEW_PLAYER.get();
        Boolean previewSlim = PREVIEW_SLIM.get();
        if (previewUuid != null && previewSlim != null && previewUuid.equals(playerUuid)) {
            return previewSlim;
        }
        // иначе берем из кэша
        String m = skinModels.get(playerUuid);
        return "slim".equalsIgnoreCase(m);
    }

    // Returns the cape texture for a player, if it has been loaded
    public static class_2960 getCapeTexture(UUID playerUuid) {
        return capeTextures.get(playerUuid);
    }

    // Local skin data management
    public static void setLocalSkinData(String skinData) {
        localSkinData = skinData;
    }

    public static String getLocalSkinData() {
        return localSkinData;
    }

    // P2P skin exchange method
    public static void startP2PSkinExchange() {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null || client.field_1724 == null) {
            System.out.println("[VlastSkin Client] Cannot start P2P exchange - world or player is null");
            return;
        }

        System.out.println("[VlastSkin Client] Starting P2P skin exchange with " +
                (client.field_1687.method_18456().size() - 1) + " other players");

        // Save local skin to file if we have it
        if (!localSkinData.isEmpty()) {
            saveSkinToFile(client.field_1724.method_5667(), localSkinData);
        }

        // Request skins from other players via server
        requestSkinsFromServer(client);

        System.out.println("[VlastSkin Client] P2P exchange completed - requesting skins from server");
        System.out.println("[VlastSkin Client] To see other players' skins, install VlastSkin plugin on server");
    }

    private static void requestSkinsFromServer(class_310 client) {
        class_746 player = client.field_1724;
        if (player == null) return;

        System.out.println("[VlastSkin Client] Запрашиваем скины других игроков с сервера...");

        // Request skins from all other players in the world
        for (class_1657 otherPlayer : client.field_1687.method_18456()) {
            if (!otherPlayer.method_5667().equals(player.method_5667())) {
                System.out.println("[VlastSkin Client] Запрашиваем скин игрока: " + otherPlayer.method_5477().getString());
                requestSkinFromServer(otherPlayer.method_5667());
            }
        }
    }

    /**
     * Requests a specific player's skin from the server.
     */
    private static void requestSkinFromServer(UUID playerUuid) {
        // The UUID is added to pendingSkinRequests before sending, so it stays pending even if
        // send throws; the exception is only logged.
        class_310 client = class_310.method_1551();
        class_746 player = client.field_1724;
        
        if (player == null) return;

        try {
            System.out.println("[VlastSkin Client] Отправляем запрос скина игрока " + playerUuid + " на сервер...");
            
            // Запоминаем запрос как ожидающий
            pendingSkinRequests.add(playerUuid);
            
            // Отправляем запрос на сервер
            ClientPlayNetworking.send(new SkinRequestPayload(playerUuid));
            
            System.out.println("[VlastSkin Client] Запрос скина отправлен на сервер");
            
        } catch (Exception e) {
            System.out.println("[VlastSkin Client] Ошибка при запросе скина с сервера: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Polls the next pending skin request from the queue.
     */
    public static UUID pollPendingRequest() {
        return pendingSkinRequests.poll();
    }

    /**
     * Caches a skin for a player.
     */
    public static void cacheSkin(UUID playerUuid, String skinData) {
        cachedSkins.put(playerUuid, skinData);
    }

    /**
     * Applies a skin from the server to a player.
     */
    public static void applySkinFromServer(UUID playerUuid, String skinData) {
        updatePlayerSkin(playerUuid, skinData);
    }


    // Helper methods for local skin caching
    private static void saveSkinToFile(UUID playerUuid, String skinData) {
        try {
            File localSkinDir = new File("vlastskin_cache");
            if (!localSkinDir.exists()) {
                localSkinDir.mkdirs();
            }
            File localSkinFile = new File(localSkinDir, "skin_" + playerUuid.toString().replace("-", "") + ".json");
            Files.write(localSkinFile.toPath(), skinData.getBytes());
            System.out.println("[VlastSkin Client] Saved skin to local file: " + localSkinFile.getName());
        } catch (Exception e) {
            System.err.println("[VlastSkin Client] Failed to save skin to file: " + e.getMessage());
        }
    }

    /**
     * Reads the same path saveSkinToFile writes, decoding with the default charset to match it.
     * Returns null when the directory or file is missing or reading fails.
     */
    private static String loadSkinFromFile(UUID playerUuid) {
        try {
            File localSkinDir = new File("vlastskin_cache");
            if (!localSkinDir.exists()) return null;

            File localSkinFile = new File(localSkinDir, "skin_" + playerUuid.toString().replace("-", "") + ".json");
            if (!localSkinFile.exists()) return null;

            String skinData = new String(Files.readAllBytes(localSkinFile.toPath()));
            System.out.println("[VlastSkin Client] Loaded skin from local file: " + localSkinFile.getName());
            return skinData;
        } catch (Exception e) {
            System.err.println("[VlastSkin Client] Failed to load skin from file: " + e.getMessage());
        }
        return null;
    }

    /**
     * Same lookup as getCachedSkin; null when the player has no entry.
     */
    private static String getPlayerSkinData(UUID playerUuid) {
        return cachedSkins.get(playerUuid);
    }
}
