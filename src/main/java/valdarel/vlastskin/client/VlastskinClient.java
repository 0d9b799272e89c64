/*
 * Wires up the client side of the skin mod when the client starts. It loads the config, then
 * registers a CLIENT_STARTED listener that reapplies the gallery-selected skin under a
 * name-derived UUID and seeds an empty gallery from the player's name. It also registers the
 * client handlers, the F6 key binding and key input, plus stop, tick and join listeners. On JOIN
 * the last saved skin and cape are applied locally, stored as JSON, and a 40-tick countdown is
 * armed. The tick listener counts this down and then requests skins for every other player. The
 * countdown and cached client are the state these listeners share, and stopping the client resets
 * both.
 */
package valdarel.vlastskin.client;

import valdarel.vlastskin.client.config.ConfigManager;
import valdarel.vlastskin.client.input.KeyInputHandler;
import valdarel.vlastskin.client.skin.ClientSkinManager;
import valdarel.vlastskin.client.util.TextureLoader;
import valdarel.vlastskin.skin.SkinData;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_742;
import net.minecraft.class_8685;

import org.lwjgl.glfw.GLFW;

public class VlastskinClient implements ClientModInitializer {
    /**
     * Assigned once in onInitializeClient, so getSkinSelectionKey returns null if called before
     * initialization has run.
     */
    private static class_304 skinSelectionKey;
    /**
     * Countdown in client ticks until the deferred request for other players' skins. The value -1
     * means nothing is pending, a positive value is decremented once per END_CLIENT_TICK, and
     * reaching 0 fires the request. Only the JOIN listener sets it positive.
     */
    private static int requestSkinsDelayTicks = -1;
    /**
     * Client captured by JOIN for use when the countdown fires. It is cleared together with the
     * countdown so that no later tick reuses it after firing or after the client stops.
     */
    private static class_310 cachedClientForRequest = null;

    @Override
    public void onInitializeClient() {
        // Load persistent config early
        ConfigManager.load();

        // При запуске клиента применяем сохранённый скин и создаём в галерее первый скин по имени текущего игрока (если галерея пуста)
        ClientLifecycleEvents.CLIENT_STARTED.register(client -> {
            // The outer try logs any failure from the gallery-seeding part below. The inner try
            // swallows failures of the reapply step silently, so a broken saved skin cannot stop
            // the seeding check from running.
            try {
                try {
                    // Сначала применяем сохранённый скин из галереи (если есть)
                    String activeSkinName = ConfigManager.getLastGallerySelectionName();
                    // A null or empty selection name means nothing was chosen before, so the
                    // reapply step is skipped and control goes straight to the gallery check.
                    if (activeSkinName != null && !activeSkinName.isEmpty()) {
                        SkinData activeSkinData = ConfigManager.getFromGallery(activeSkinName);
                        if (activeSkinData != null && activeSkinData.isValid()) {
                            String activeSkinUrl = activeSkinData.getTexture();
                            if (activeSkinUrl != null && !activeSkinUrl.isEmpty()) {
                                // Получаем имя игрока для создания offline UUID
                                String playerName = null;
                                // The name lookup is guarded so that a throw leaves playerName
                                // null, which skips the whole reapply step instead of aborting the
                                // listener.
                                if (client.method_1548() != null) {
                                    try {
                                        playerName = client.method_1548().method_1676();
                                    } catch (Throwable ignored) {
                                    }
                                }

                                if (playerName != null && !playerName.isEmpty()) {
                                    // Создаём offline UUID из имени игрока
                                    UUID offlineUuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + playerName).getBytes(StandardCharsets.UTF_8));
                                    // The texture id lives in the "vlastskin" namespace with path
                                    // "skin_" followed by the UUID's 32 hex digits. The dashes are
                                    // stripped, so the path contains only hex characters after the
                                    // prefix.
                                    class_2960 skinId = class_2960.method_60655("vlastskin", "skin_" + offlineUuid.toString().replace("-", ""));

                                    // Загружаем скин асинхронно и применяем его через callback
                                    String finalModel = activeSkinData.getModel();

                                    // Регистрируем placeholder текстуру перед загрузкой
                                    TextureLoader.registerPlaceholder(skinId);

                                    // Загружаем скин асинхронно
                                    TextureLoader.loadSkinTextureAsync(activeSkinUrl, skinId, false, () -> {
                                        // После успешной загрузки применяем скин к offline UUID игрока
                                        try {
                                            // Используем reflection для доступа к приватным полям ClientSkinManager
                                            Field skinTexturesField = ClientSkinManager.class.getDeclaredField("skinTextures");
                                            // getDeclaredField finds the non-public member and
                                            // setAccessible(true) lets the reflective read bypass
                                            // access checks. Passing null to get works because the
                                            // field is read as a static field.
                                            skinTexturesField.setAccessible(true);
                                            @SuppressWarnings("unchecked")
                                            Map<UUID, class_2960> skinTexturesMap = (Map<UUID, class_2960>) skinTexturesField.get(null);

                                            if (skinTexturesMap != null) {
                                                // Writes straight into the manager's map, replacing
                                                // any earlier texture id stored for the same UUID.
                                                skinTexturesMap.put(offlineUuid, skinId);
                                            }

                                            Field skinModelsField = ClientSkinManager.class.getDeclaredField("skinModels");
                                            skinModelsField.setAccessible(true);
                                            @SuppressWarnings("unchecked")
                                            Map<UUID, String> skinModelsMap = (Map<UUID, String>) skinModelsField.get(null);

                                            if (skinModelsMap != null) {
                                                // A null or empty model from the gallery entry is
                                                // stored as "default".
                                                skinModelsMap.put(offlineUuid, finalModel != null && !finalModel.isEmpty() ? finalModel : "default");
                                            }
                                        } catch (Throwable ignored) {
                                        }
                                    });
                                }
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }

                // Затем проверяем, есть ли скины в галерее
                List<String> galleryNames = ConfigManager.listGalleryNames();
                // Seeding only happens when listGalleryNames returns null or an empty list. An
                // existing gallery is left untouched.
                if (galleryNames == null || galleryNames.isEmpty()) {
                    // Берём имя текущего игрока
                    String playerName = null;
                    if (client.method_1548() != null) {
                        try {
                            playerName = client.method_1548().method_1676();
                        } catch (Throwable ignored) {
                        }
                    }
                    if (playerName != null && !playerName.isEmpty()) {
                        // Сохраняем имя и данные для использования в callback
                        final String finalPlayerName = playerName;

                        // Инициализируем данные, которые используются в обоих случаях
                        String skinUrl = ConfigManager.get().lastSkinUrl;
                        // Falls back to "default" when the config holds no model. The session
                        // check below may still override this value.
                        String skinModel = ConfigManager.get().lastSkinModel != null ? ConfigManager.get().lastSkinModel : "default";
                        String capeUrl = ConfigManager.get().lastCapeUrl;

                        // Пытаемся определить модель из текущей сессии минека, если возможно
                        if (client.field_1724 != null) {
                            try {
                                class_8685 textures = client.field_1724.method_52814();
                                if (textures != null) {
                                    // A comp_1629 value equal to class_8685.class_7920.field_41122
                                    // maps to "slim", and every other value maps to "default".
                                    // This replaces the config model whenever client.field_1724
                                    // and its textures are available.
                                    skinModel = textures.comp_1629() == class_8685.class_7920.field_41122 ? "slim" : "default";
                                }
                            } catch (Throwable ignored) {
                            }
                        }

                        // Copied into a final local because skinModel is reassigned, and the
                        // lambda below can only capture effectively final variables.
                        final String finalSkinModel = skinModel;

                        // With a saved URL the entry is stored directly. Without one, the player's
                        // name is stored as the texture and the real URL is resolved
                        // asynchronously.
                        if (skinUrl != null && !skinUrl.isEmpty()) {
                            // Есть последний скин — сохраняем его в галерею под именем игрока
                            // Получаем модель игрока из сессии
                            if (client.field_1724 != null) {
                                try {
                                    class_8685 textures = client.field_1724.method_52814();
                                    if (textures != null) {
                                        skinModel = textures.comp_1629() == class_8685.class_7920.field_41122 ? "slim" : "default";
                                    }
                                } catch (Throwable ignored) {
                                }
                            }

                            // The gallery entry is keyed by the player's name, which also becomes
                            // the remembered selection name below.
                            SkinData initialSkinData = new SkinData(skinUrl, "", skinModel);
                            if (capeUrl != null && !capeUrl.isEmpty()) initialSkinData.setCape(capeUrl);
                            ConfigManager.saveToGallery(finalPlayerName, initialSkinData);
                            ConfigManager.rememberSelection(skinUrl, skinModel, 20);
                            ConfigManager.setLastGallerySelectionName(finalPlayerName);

                            // Также применяем этот скин как выбранный и отправляем на сервер
                            if (client.field_1724 != null) {
                                // Applying locally and sending the update only happen when
                                // client.field_1724 is non-null. Otherwise the entry is just saved
                                // for later use.
                                ClientSkinManager.applyLocalSkin(skinUrl, skinModel);
                                if (capeUrl != null && !capeUrl.isEmpty()) {
                                    ClientSkinManager.applyLocalCape(capeUrl);
                                }
                                SkinData sd = new SkinData(skinUrl, "", skinModel);
                                if (capeUrl != null && !capeUrl.isEmpty()) sd.setCape(capeUrl);
                                // Sends the JSON of a fresh SkinData built from the same URL,
                                // model and cape as the saved gallery entry.
                                ClientSkinManager.sendSkinUpdate(sd.toJson());
                            }

                            System.out.println("[VlastSkin] Создан первый скин в галерее: " + finalPlayerName);
                        } else {
                            // Нет последнего скина — запрашиваем по нику и создаём запись, сохраняя URL/cape/модель
                            SkinData initialSkinData = new SkinData(finalPlayerName, "", finalSkinModel);
                            if (capeUrl != null && !capeUrl.isEmpty()) initialSkinData.setCape(capeUrl);
                            ConfigManager.saveToGallery(finalPlayerName, initialSkinData);
                            // The selection is recorded before resolution finishes. If resolution
                            // fails or returns an empty URL, the entry keeps the name as its
                            // texture.
                            ConfigManager.setLastGallerySelectionName(finalPlayerName);
                            System.out.println("[VlastSkin] Создан и выбран первый скин в галерее: " + finalPlayerName);

                            // Асинхронно получаем правильный URL скина для сохранения
                            TextureLoader.resolvePlayerNameToSkinUrlAsync(finalPlayerName, (correctSkinUrl, correctCapeUrl) -> {
                                // A null or empty resolved URL leaves the gallery, config and
                                // applied skin unchanged.
                                if (correctSkinUrl != null && !correctSkinUrl.isEmpty()) {
                                    // Определяем модель
                                    String modelToUse = finalSkinModel;
                                    // При возможности получаем модель из сессии, если это текущий игрок
                                    class_310 mc = class_310.method_1551();
                                    // The model is re-read at callback time from the client
                                    // returned by class_310.method_1551(). If that client or its
                                    // textures are unavailable, the model computed at startup is
                                    // kept.
                                    if (mc != null && mc.field_1724 != null) {
                                        try {
                                            class_8685 textures = mc.field_1724.method_52814();
                                            if (textures != null) {
                                                modelToUse = textures.comp_1629() == class_8685.class_7920.field_41122 ? "slim" : "default";
                                            }
                                        } catch (Throwable ignored) {
                                        }
                                    }

                                    // Определяем плащ для сохранения/применения
                                    String capeToUse = correctCapeUrl;
                                    // A cape from resolution takes precedence, and the config cape
                                    // is only a fallback. For example, a null resolved cape plus a
                                    // saved cape "c" gives "c", while two empty values give no
                                    // cape.
                                    if (capeToUse == null || capeToUse.isEmpty()) {
                                        if (capeUrl != null && !capeUrl.isEmpty()) {
                                            capeToUse = capeUrl;
                                        }
                                    }

                                    // Обновляем данные скина в галерее с правильным URL и плащом
                                    SkinData updatedSkinData = new SkinData(correctSkinUrl, "", modelToUse);
                                    if (capeToUse != null && !capeToUse.isEmpty()) updatedSkinData.setCape(capeToUse);
                                    ConfigManager.saveToGallery(finalPlayerName, updatedSkinData);
                                    // Сохраняем выбранный URL и плащ в «последние»
                                    ConfigManager.rememberSelection(correctSkinUrl, modelToUse, 20);
                                    if (capeToUse != null && !capeToUse.isEmpty()) {
                                        // The cape is written directly to the config and persisted
                                        // with save(). This only happens when a cape exists, so a
                                        // previously stored cape is never cleared here.
                                        ConfigManager.get().lastCapeUrl = capeToUse;
                                        ConfigManager.save();
                                    }
                                    ConfigManager.setLastGallerySelectionName(finalPlayerName);

                                    // Применяем скин и плащ локально и отправляем на сервер
                                    if (mc != null && mc.field_1724 != null) {
                                        ClientSkinManager.applyLocalSkin(correctSkinUrl, modelToUse);
                                        if (capeToUse != null && !capeToUse.isEmpty()) {
                                            ClientSkinManager.applyLocalCape(capeToUse);
                                        }
                                        SkinData sd = new SkinData(correctSkinUrl, "", modelToUse);
                                        if (capeToUse != null && !capeToUse.isEmpty()) sd.setCape(capeToUse);
                                        ClientSkinManager.sendSkinUpdate(sd.toJson());
                                    }

                                    System.out.println("[VlastSkin] Обновлен первый скин в галерее: " + finalPlayerName + " с правильным URL" + (capeToUse != null ? " и плащом" : ""));
                                }
                            });
                        }
                    }
                }
            } catch (Throwable ex) {
                // Any throw that escapes the inner blocks is logged with its stack trace, so
                // client startup continues.
                System.err.println("[VlastSkin] Ошибка при создании первого скина в галерее: " + ex.getMessage());
                ex.printStackTrace();
            }
        });
        System.out.println("[VlastSkin] Инициализация системы скинов для Minecraft 1.21+");

        // Регистрируем клиентские обработчики
        try {
            // A failure here is caught and logged, so the key binding and listeners registered
            // below still get set up.
            ClientSkinManager.registerClientHandlers();
            System.out.println("[VlastSkin] Успешно зарегистрированы клиентские обработчики");
        } catch (Exception e) {
            System.err.println("[VlastSkin] Ошибка при регистрации клиентских обработчиков: " + e.getMessage());
            e.printStackTrace();
        }

        // Регистрация клавиши для открытия меню выбора скина (F6)
        skinSelectionKey = KeyBindingHelper.registerKeyBinding(new class_304(
            "key.vlastskin.skin_selection",
            class_3675.class_307.field_1668,
            GLFW.GLFW_KEY_F6,
            "category.vlastskin.general"
        ));

        // Регистрация обработчика ввода клавиатуры из отдельного класса
        KeyInputHandler.register();

        // Очистка кэша при остановке клиента
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            // Besides clearing the cache, this drops any pending countdown so the tick listener
            // cannot fire against a client that is shutting down.
            ClientSkinManager.clearCache();
            // Сбрасываем отложенный запрос
            requestSkinsDelayTicks = -1;
            cachedClientForRequest = null;
        });

        // Обновление менеджера скинов и отложенный запрос
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // The manager ticks on every client tick, independent of whether a request is pending.
            ClientSkinManager.tick();

            // Обработка отложенного запроса скинов
            if (requestSkinsDelayTicks > 0) {
                requestSkinsDelayTicks--;
                if (requestSkinsDelayTicks == 0) {
                    // Запрашиваем скины остальных игроков
                    if (cachedClientForRequest != null && cachedClientForRequest.field_1724 != null) {
                        if (ConfigManager.isDebugEnabled()) {
                            System.out.println("[VlastSkin Client] Executing delayed skin request...");
                        }
                        // Walks the list from field_1687.method_18456() and compares each entry's
                        // method_5667 value with the local one, so every player except the local
                        // one gets a requestPlayerSkin call.
                        for (class_742 p : cachedClientForRequest.field_1687.method_18456()) {
                            if (!p.method_5667().equals(cachedClientForRequest.field_1724.method_5667())) {
                                ClientSkinManager.requestPlayerSkin(p.method_5667());
                            }
                        }
                    }
                    // Сбрасываем таймер
                    requestSkinsDelayTicks = -1;
                    // Clearing the cached client along with the timer ensures the request fires
                    // once per JOIN.
                    cachedClientForRequest = null;
                }
            }
        });

        // Обработчик подключения к серверу
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            if (ConfigManager.isDebugEnabled()) {
                System.out.println("[VlastSkin Client] Connected to server");
            }

            // При подключении применяем сохранённый скин/плащ, если он есть
            String url = ConfigManager.get().lastSkinUrl;
            // As at startup, a missing model falls back to "default".
            String model = ConfigManager.get().lastSkinModel != null ? ConfigManager.get().lastSkinModel : "default";
            String cape = ConfigManager.get().lastCapeUrl;

            // Without a saved URL nothing is applied or stored, but the deferred request below is
            // still scheduled.
            if (url != null && !url.isEmpty()) {
                if (ConfigManager.isDebugEnabled()) {
                    System.out.println("[VlastSkin Client] Applying saved skin: " + url);
                }

                // Применяем скин к локальному клиенту
                ClientSkinManager.applyLocalSkin(url, model);

                // Применяем плащ к локальному клиенту
                if (cape != null && !cape.isEmpty()) {
                    ClientSkinManager.applyLocalCape(cape);
                }

                // Сохраняем данные о скине локально для P2P-шаринга
                SkinData sd = new SkinData(url, "", model);
                if (cape != null && !cape.isEmpty()) sd.setCape(cape);

                String skinJson = sd.toJson();
                // The JSON is only stored with the manager here. Unlike the startup path, JOIN
                // does not call sendSkinUpdate.
                ClientSkinManager.setLocalSkinData(skinJson);

                if (ConfigManager.isDebugEnabled()) {
                    System.out.println("[VlastSkin Client] Skin data saved locally for P2P sharing");
                }
            }

            // Запускаем отложенный запрос скинов через 40 тиков (2 секунды)
            requestSkinsDelayTicks = 40;
            // Each JOIN restarts the countdown at 40 and replaces the cached client, so rejoining
            // within the window postpones the request rather than queueing a second one.
            cachedClientForRequest = client;

            if (ConfigManager.isDebugEnabled()) {
                System.out.println("[VlastSkin Client] Scheduled skin request in 2 seconds");
            }
        });
    }

    /**
     * Returns the F6 binding created in onInitializeClient, or null before that method has run.
     */
    public static class_304 getSkinSelectionKey() {
        return skinSelectionKey;
    }
}
