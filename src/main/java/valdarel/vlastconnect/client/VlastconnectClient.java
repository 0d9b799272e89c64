package valdarel.vlastconnect.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.buffer.Unpooled;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientLoginConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.TooltipComponentCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3283;
import net.minecraft.class_3288;
import net.minecraft.class_370;
import net.minecraft.class_8710;
import net.minecraft.class_9112;
import net.minecraft.class_9129;
import net.minecraft.class_9139;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

public class VlastconnectClient implements ClientModInitializer {
    // Пустое хранилище куки, доступное глобально

    public static final class_9112 QUICK_CONNECT_COOKIES = new class_9112(new HashMap<>());
    public static final class_2960 CHANNEL = class_2960.method_60655("vlastconnect", "data");
    public static final class_2960 STATUS_CHANNEL = class_2960.method_60655("vlastconnect", "status");
    public static final class_2960 SCAN_CHANNEL = class_2960.method_60655("vlastconnect", "scan");
    public static final class_2960 CHAT_SEND_CHANNEL = class_2960.method_60655("vlastconnect", "chat_send");
    public static final class_2960 CHAT_MSG_CHANNEL = class_2960.method_60655("vlastconnect", "chat_msg");
    public static final class_2960 BACKPACK_PREVIEW_REQ = class_2960.method_60655("vlastconnect", "backpack_preview_req");
    public static final class_2960 BACKPACK_PREVIEW_REQ_SLOT = class_2960.method_60655("vlastconnect", "backpack_preview_req_slot");
    public static final class_2960 BACKPACK_PREVIEW_RES = class_2960.method_60655("vlastconnect", "backpack_preview_res");

    public static final class_2960 BACKPACK_CONTENTS_REQ = class_2960.method_60655("vlastconnect", "backpack_contents_req");
    public static final class_2960 BACKPACK_CONTENTS_RES = class_2960.method_60655("vlastconnect", "backpack_contents_res");
    public static final class_2960 BACKPACK_IDENT_REQ = class_2960.method_60655("vlastconnect", "backpack_ident_req");

    private static int lastSentUiScale = Integer.MIN_VALUE;
    private static boolean lastSentFullscreen = false;
    private static int lastSentWidth = -1;
    private static int lastSentHeight = -1;

    private static int lastObservedUiScale = Integer.MIN_VALUE;
    private static boolean lastObservedFullscreen = false;
    private static int lastObservedWidth = -1;
    private static int lastObservedHeight = -1;
    private static long lastChangeAtMs = 0L;
    private static long lastSentAtMs = 0L;
    private static final long SEND_DEBOUNCE_MS = 100L;
    
    private static int joinDelayTicks = -1;
    private static class_310 cachedClientForJoin = null;
    
    // Переменные для throttling логов JSON null-ошибок
    private static long lastNullUiDataLogAtMs = 0L;
    private static final long NULL_LOG_THROTTLE_MS = 3000L; // 3 секунды
    
    // Кэш превью содержимого рюкзаков: uniqueTag -> строка таблицы "slot|key|amount,..."
    public static final ConcurrentHashMap<String, String> BACKPACK_PREVIEW_CACHE = new ConcurrentHashMap<>();

    // Кэш полного содержимого рюкзаков: uniqueTag или identKey (material+"\0"+name+...) -> JSON предметов
    public static final ConcurrentHashMap<String, String> BACKPACK_CONTENTS_CACHE = new ConcurrentHashMap<>();
    // Дополнительный кэш для превью по identKey -> готовая строка "slot|key|amount,..."
    public static final ConcurrentHashMap<String, String> BACKPACK_IDENT_PREVIEW_CACHE = new ConcurrentHashMap<>();
    // Последний ключ запроса превью по identKey (для корреляции ответа)
    public static volatile String LAST_IDENT_KEY_SENT = null;
    public static volatile long LAST_IDENT_SENT_AT_MS = 0L;

    public static void noteLastIdentKey(String identKey) {
        LAST_IDENT_KEY_SENT = identKey;
        LAST_IDENT_SENT_AT_MS = System.currentTimeMillis();
    }

    public static void requestBackpackContentsByUniqueTag(String uniqueTag) {
        if (uniqueTag == null || uniqueTag.isEmpty()) return;
        if (!isConnectedToMultiplayer()) return;
        byte[] bytes = uniqueTag.getBytes(StandardCharsets.UTF_8);
        class_2540 buf = new class_2540(Unpooled.wrappedBuffer(bytes));
        ClientPlayNetworking.send(new BackpackContentsRequestPayload(buf));
    }

    // Отправляем слот + метаданные предмета (материал/название/CMD/отпечаток NBT)
    public static void requestBackpackPreviewBySlotWithMeta(int rawSlot, class_1799 stack) {
        if (!isConnectedToMultiplayer()) return;
        String material = (stack != null && stack.method_7909() != null) ? stack.method_7909().toString() : "";
        String name = "";
        try {
            name = stack != null && stack.method_7964() != null ? stack.method_7964().getString() : "";
        } catch (Throwable ignored) {}
        int cmdVal = -1;
        try {
            class_2487 n = null;
            // Интеграция через reflection для совместимости по версиям mapping
            try {
                Method m = stack.getClass().getMethod("getNbt");
                Object res = m.invoke(stack);
                if (res instanceof class_2487) n = (class_2487) res;
            } catch (Throwable ignored) {}

            class_2487 b = (n != null && n.method_10573("tag", 10)) ? n.method_10562("tag") : n;
            if (b != null && b.method_10545("CustomModelData")) {
                cmdVal = b.method_10550("CustomModelData");
            }
        } catch (Throwable ignored) {}
        if (cmdVal < 0) {
            try {
                // Пытаемся через новые DataComponentTypes
                Class<?> dct = Class.forName("net.minecraft.component.DataComponentTypes");
                Object cmdType = dct.getField("CUSTOM_MODEL_DATA").get(null);
                if (cmdType != null) {
                    // stack.get(type)
                    Object component = stack.getClass().getMethod("get", cmdType.getClass()).invoke(stack, cmdType);
                    if (component != null) {
                        // component.value() / getValue() / intValue()
                        try { cmdVal = (Integer) component.getClass().getMethod("value").invoke(component); } catch (Throwable ignored) {}
                        try { cmdVal = (Integer) component.getClass().getMethod("getValue").invoke(component); } catch (Throwable ignored) {}
                        try { cmdVal = (Integer) component.getClass().getMethod("intValue").invoke(component); } catch (Throwable ignored) {}
                    }
                }
            } catch (Throwable ignored) {}
        }

        // Отпечаток полного NBT для точной идентификации (hashCode + длина)
        String sig = "-";
        try {
            class_2487 n = null;
            // Попытка 1: getNbt()
            try {
                Method m = stack.getClass().getMethod("getNbt");
                Object res = m.invoke(stack);
                if (res instanceof class_2487) n = (class_2487) res;
            } catch (Throwable ignored) {}
            // Попытка 2: компонент CUSTOM_DATA
            if (n == null) {
                class_9279 cd = stack.method_57824(class_9334.field_49628);
                if (cd != null) n = cd.method_57463();
            }
            if (n != null) {
                String s = n.toString();
                if (s != null && !s.isEmpty()) {
                    int h = s.hashCode();
                    sig = Integer.toHexString(h) + ":" + Math.min(128, s.length());
                }
            }
        } catch (Throwable ignored) {}

        String json = new StringBuilder()
            .append("{\"slot\":").append(rawSlot).append(',')
            .append("\"material\":\"").append(material).append("\",")
            .append("\"name\":\"").append(name.replace("\\", "\\\\").replace("\"", "\\\"")).append("\",")
            .append("\"cmd\":").append(cmdVal).append(',')
            .append("\"sig\":\"").append(sig).append("\"}")
            .toString();
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        class_2540 buf = new class_2540(Unpooled.wrappedBuffer(bytes));
        ClientPlayNetworking.send(new BackpackPreviewRequestSlotPayload(buf));
    }

    public static String extractBackpackUniqueTagFromStack(class_1799 stack) {
        if (stack == null) return null;
        // Пытаемся получить NBT (совместимость на уровне бинарного API Fabric)
        class_2487 tag = null;
        try {
            Method m = stack.getClass().getMethod("getNbt");
            Object res = m.invoke(stack);
            if (res instanceof class_2487) tag = (class_2487) res;
        } catch (Throwable ignored) {}
        if (tag == null) {
            class_9279 cd = stack.method_57824(class_9334.field_49628);
            if (cd != null) tag = cd.method_57463();
        }
        if (tag == null) {
            if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                System.out.println("[VlastConnect][DEBUG] No NBT found in item");
            }
            return null;
        }
        
        if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
            System.out.println("[VlastConnect][DEBUG] Item NBT structure: " + tag.toString());
        }

        // Попробуем несколько возможных путей к значению
        String[] possiblePaths = {
            "PublicBukkitValues.exbacks:backpack_unique_tag",
            "tag.PublicBukkitValues.exbacks:backpack_unique_tag",
            "bukkit.PublicBukkitValues.exbacks:backpack_unique_tag"
        };
        
        for (String path : possiblePaths) {
            if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                System.out.println("[VlastConnect][DEBUG] Trying path: " + path);
            }
            
            String[] parts = path.split("\\.");
            class_2487 current = tag;
            
            for (int i = 0; i < parts.length - 1; i++) {
                if (current.method_10573(parts[i], 10)) {
                    current = current.method_10562(parts[i]);
                    if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                        System.out.println("[VlastConnect][DEBUG] Found compound: " + parts[i] + " = " + current.toString());
                    }
                } else {
                    if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                        System.out.println("[VlastConnect][DEBUG] Missing compound: " + parts[i]);
                    }
                    current = null;
                    break;
                }
            }
            
            if (current != null && current.method_10573(parts[parts.length - 1], 8)) {
                String uniqueTag = current.method_10558(parts[parts.length - 1]);
                if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                    System.out.println("[VlastConnect][DEBUG] Found uniqueTag: " + uniqueTag);
                }
                if (uniqueTag != null && !uniqueTag.isEmpty()) {
                    return uniqueTag;
                }
            } else if (current != null && VlastconnectConfig.INSTANCE.enableDebugLogs) {
                System.out.println("[VlastConnect][DEBUG] Missing string key: " + parts[parts.length - 1]);
            }
        }
        
        if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
            System.out.println("[VlastConnect][DEBUG] No uniqueTag found in any path");
        }
        return null;
    }

    public static boolean requestBackpackContentsForHovered(class_1799 hoveredStack) {
        String uniqueTag = extractBackpackUniqueTagFromStack(hoveredStack);
        if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
            System.out.println("[VlastConnect][DEBUG] extractBackpackUniqueTagFromStack result: " + uniqueTag);
        }
        if (uniqueTag == null) return false;
        requestBackpackContentsByUniqueTag(uniqueTag);
        return true;
    }

    @Override
    public void onInitializeClient() {
        // Загружаем конфигурацию при запуске клиента
        VlastconnectConfig.load();
        
        // Очищаем старые версии обновлений при запуске
        VlastUpdateManager.cleanupOldVersionsOnStartup();
        
        // Регистрируем команды для тестирования сервера
        ServerCommands.registerCommands();
        
        // Регистрируем команды mod (например /vlastconnect resourcepack)
        registerCommands();

        // Инициализируем вайтлист (async)
        WhitelistClient.refreshAsync();
        
        // Регистрируем рендерер для tooltip данных рюкзаков
        BackpackTooltip.register();

        TooltipComponentCallback.EVENT.register(data -> {
            if (data instanceof BackpackTooltipData backpackData) {
                try {
                    return new BackpackTooltipComponent(backpackData);
                } catch (Exception e) {
                    System.err.println("[VlastConnect] Error creating BackpackTooltipComponent: " + e.getMessage());
                    e.printStackTrace();

                    return null;
                }
            }
            System.out.println("[VlastConnect] Data is not BackpackTooltipData, returning null");
            return null;
        });
        
        ClientLifecycleEvents.CLIENT_STARTED.register(client -> {
            // Автоматически добавляем сервер Vlast при запуске игры
            if (VlastconnectConfig.INSTANCE.autoAddServerOnStart) {
                ServerManager.addVlastServer();
            }
            
            // Проверяем и скачиваем ресурс-пак при запуске игры
            VlastResourcePackManager.checkAndDownloadOnStart();
            
            // Проверяем обновления мода при запуске игры
            if (VlastconnectConfig.INSTANCE.autoCheckModUpdates) {
                VlastUpdateManager.checkForUpdatesAsync();
            }
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (client == null) return;
            int currentUiScale = client.field_1690.method_42474().method_41753();
            boolean currentFullscreen = client.method_22683().method_4498();
            int currentWidth = client.method_22683().method_4480();
            int currentHeight = client.method_22683().method_4507();

            boolean changed = false;
            if (currentUiScale != lastObservedUiScale) { lastObservedUiScale = currentUiScale; changed = true; }
            if (currentFullscreen != lastObservedFullscreen) { lastObservedFullscreen = currentFullscreen; changed = true; }
            if (currentWidth != lastObservedWidth) { lastObservedWidth = currentWidth; changed = true; }
            if (currentHeight != lastObservedHeight) { lastObservedHeight = currentHeight; changed = true; }
            
            // Если произошли изменения и мы готовы их отправить
            boolean canSend = !client.method_1542() && client.method_1558() != null && client.method_1562() != null;
            if (changed && canSend) {
                markChangedAndMaybeSend();
            } else if (lastChangeAtMs != 0L && canSend) {
                markChangedAndMaybeSend(); // Изменение, отложенное debounce, отправляем, когда пауза прошла
            }
            
            // Тикаем VlastUpdateManager для автоматических проверок и уведомлений
            VlastUpdateManager.tick(client);
            
            NotificationManager.fetchServerNotificationsAsync();
            
            // Если идет отложенное выполнение задач при подключении
            if (joinDelayTicks > 0) {
                joinDelayTicks--;
                if (joinDelayTicks == 0) {
                    // Выполняем отложенные задачи
                    if (cachedClientForJoin != null && VlastconnectConfig.INSTANCE.enableDebugLogs) {
                        System.out.println("[VlastConnect] Executing delayed join actions...");
                    }
                    sendUiData();
                    scanAndSendProhibited();
                    joinDelayTicks = -1;
                    cachedClientForJoin = null;
                }
            }
        });
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // Планируем отложенное выполнение задач при подключении
            if (!client.method_1542() && client.method_1558() != null) {
                // Устанавливаем отложенный таймер (20 тиков = 1 секунда)
                joinDelayTicks = 20;
                cachedClientForJoin = client;
                if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                    System.out.println("[VlastConnect] Scheduled join actions in 1 second");
                }
            } else {
                // Оставляем только отладочные сообщения для одиночной игры
                if (!VlastconnectConfig.INSTANCE.enableDebugLogs) {
                    return;
                }
                System.out.println("[VlastConnect] \u041e\u0442\u043b\u0430\u0434\u043a\u0430: \u041f\u0440\u043e\u043f\u0443\u0441\u043a \u043e\u0442\u043f\u0440\u0430\u0432\u043a\u0438 UI \u0434\u0430\u043d\u043d\u044b\u0445 \u0432 \u043e\u0434\u0438\u043d\u043e\u0447\u043d\u043e\u0439 \u0438\u0433\u0440\u0435 \u0438\u043b\u0438 \u0431\u0435\u0437 \u0441\u0435\u0440\u0432\u0435\u0440\u0430");
            }
        });
        
        PayloadTypeRegistry.playS2C().register(VlastconnectPayload.ID, VlastconnectPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(VlastconnectPayload.ID, VlastconnectPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(StatusPayload.ID, StatusPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ScanPayload.ID, ScanPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ChatSendPayload.ID, ChatSendPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(ChatMessagePayload.ID, ChatMessagePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(BackpackPreviewRequestPayload.ID, BackpackPreviewRequestPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(BackpackPreviewRequestSlotPayload.ID, BackpackPreviewRequestSlotPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(BackpackPreviewResponsePayload.ID, BackpackPreviewResponsePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(BackpackContentsRequestPayload.ID, BackpackContentsRequestPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(BackpackContentsResponsePayload.ID, BackpackContentsResponsePayload.CODEC);
        System.out.println("[VlastConnect][DEBUG] \u0417\u0430\u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0438\u0440\u043e\u0432\u0430\u043d \u043a\u0430\u043d\u0430\u043b BackpackContentsResponsePayload: " + BACKPACK_CONTENTS_RES);
        
        // Регистрируем клиентский пакет идентификации рюкзака (отправляем на сервер)
        // Регистрируем как C2S, так как его посылает клиент
        PayloadTypeRegistry.playC2S().register(BackpackIdentRequestPayload.ID, BackpackIdentRequestPayload.CODEC);

        // Debug: logging receivers
        System.out.println("[VlastConnect][DEBUG] \u0420\u0435\u0433\u0438\u0441\u0442\u0440\u0438\u0440\u0443\u0435\u043c \u043e\u0431\u0440\u0430\u0431\u043e\u0442\u0447\u0438\u043a \u0434\u043b\u044f \u043a\u0430\u043d\u0430\u043b\u0430 BackpackPreviewResponsePayload: " + BACKPACK_PREVIEW_RES);
        ClientPlayNetworking.registerGlobalReceiver(BackpackPreviewResponsePayload.ID, (payload, _context) -> {
            try {
                System.out.println("[VlastConnect][DEBUG] ========== \u041f\u041e\u041b\u0423\u0427\u0415\u041d \u041e\u0422\u0412\u0415\u0422 BackpackPreviewResponsePayload ==========");
                class_2540 pbuf = payload.buf();
                byte[] raw = new byte[pbuf.readableBytes()];
                pbuf.method_52979(raw);
                String data = new String(raw, StandardCharsets.UTF_8);
                int nl = data.indexOf('\n');
                if (nl > 0) {
                    String unique = data.substring(0, nl);
                    String preview = data.substring(nl + 1);
                    BACKPACK_PREVIEW_CACHE.put(unique, preview);
                    // сбрасываем кэш полного содержимого для фолбэка
                    BACKPACK_CONTENTS_CACHE.remove(unique);
                    try { BackpackRequestTracker.clear(unique); } catch (Throwable ignored) {}
                    System.out.println("[VlastConnect][DEBUG] Received backpack preview for " + unique + ", len=" + preview.length());
                }
            } catch (Exception e) {
                System.out.println("[VlastConnect][DEBUG] \u041e\u0448\u0438\u0431\u043a\u0430 \u0432 \u043e\u0431\u0440\u0430\u0431\u043e\u0442\u0447\u0438\u043a\u0435 BackpackPreviewResponsePayload: " + e.getMessage());
                e.printStackTrace();
            }
        });

        System.out.println("[VlastConnect][DEBUG] \u0420\u0435\u0433\u0438\u0441\u0442\u0440\u0438\u0440\u0443\u0435\u043c \u043e\u0431\u0440\u0430\u0431\u043e\u0442\u0447\u0438\u043a \u0434\u043b\u044f \u043a\u0430\u043d\u0430\u043b\u0430: " + BACKPACK_CONTENTS_RES);
        ClientPlayNetworking.registerGlobalReceiver(BackpackContentsResponsePayload.ID, (payload, _context) -> {
            try {
                System.out.println("[VlastConnect][DEBUG] ========== \u041f\u041e\u041b\u0423\u0427\u0415\u041d \u041e\u0422\u0412\u0415\u0422 BackpackContentsResponsePayload ==========");
                System.out.println("[VlastConnect][DEBUG] Payload \u043f\u043e\u043b\u0443\u0447\u0435\u043d! ID: " + payload.method_56479());
                class_2540 pbuf = payload.buf();
                if (pbuf == null) {
                    if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                        System.out.println("[VlastConnect][DEBUG] \u041e\u0428\u0418\u0411\u041a\u0410: payload.buf() \u0432\u0435\u0440\u043d\u0443\u043b null!");
                    }
                    return;
                }
                
                int readableBytes = pbuf.readableBytes();
                if (readableBytes == 0) {
                    if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                        System.out.println("[VlastConnect][DEBUG] \u041e\u0428\u0418\u0411\u041a\u0410: payload \u043f\u0443\u0441\u0442\u043e\u0439 (0 \u0431\u0430\u0439\u0442)!");
                    }
                    return;
                }
                
                byte[] raw = new byte[readableBytes];
                pbuf.method_52979(raw);
                String data = new String(raw, StandardCharsets.UTF_8);
                
                if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                    System.out.println("[VlastConnect][DEBUG] \u0420\u0430\u0437\u043c\u0435\u0440 \u0434\u0430\u043d\u043d\u044b\u0445: " + raw.length + " \u0431\u0430\u0439\u0442");
                    if (data.length() < 500) {
                        System.out.println("[VlastConnect][DEBUG] \u0421\u044b\u0440\u044b\u0435 \u0434\u0430\u043d\u043d\u044b\u0435: " + data);
                    } else {
                        System.out.println("[VlastConnect][DEBUG] \u041f\u0435\u0440\u0432\u044b\u0435 500 \u0441\u0438\u043c\u0432\u043e\u043b\u043e\u0432: " + data.substring(0, 500));
                    }
                }

                String unique = null;
                String itemsJson = null;
                String previewJson = null; // массив предметов для компактного preview
                // Попытка распарсить как JSON-объект с полями uniqueTag и items
                try {
                    JsonElement root = JsonParser.parseString(data);
                    if (root.isJsonObject()) {
                        JsonObject obj = root.getAsJsonObject();
                        if (obj.has("uniqueTag") && obj.has("items") && obj.get("items").isJsonArray()) {
                            unique = obj.get("uniqueTag").getAsString();
                            itemsJson = obj.toString(); // сохраняем весь объект
                            previewJson = obj.get("items").toString();

                            // Если пришли метаданные идентификации — закэшируем также по identKey и построим расширенный preview
                            try {
                                String material = obj.has("material") ? obj.get("material").getAsString() : null;
                                String name = obj.has("name") ? obj.get("name").getAsString() : null;
                                Integer cmd = obj.has("cmd") ? obj.get("cmd").getAsInt() : -1;
                                String sig = obj.has("sig") ? obj.get("sig").getAsString() : "-";
                                if (material != null && name != null) {
                                    // Включаем CMD в ключ, чтобы различать предметы разных моделей
                                    String identKey = material + "\u0000" + name + "\u0000" + cmd + "\u0000" + sig;
                                    BACKPACK_CONTENTS_CACHE.put(identKey, itemsJson);
                                    String converted = convertContentsJsonToPreviewString(previewJson);
                                    if (converted != null) {
                                        BACKPACK_IDENT_PREVIEW_CACHE.put(identKey, converted);
                                        // Дублируем с маркером слота -1
                                        String identKeySlot = identKey + "\u0000-1";
                                        BACKPACK_IDENT_PREVIEW_CACHE.put(identKeySlot, converted);
                                        BACKPACK_CONTENTS_CACHE.put(identKeySlot, itemsJson);
                                        // Запасной ключ без CMD и sig
                                        String simpleKey = material + "\u0000" + name + "\u0000-1\u0000-";
                                        BACKPACK_IDENT_PREVIEW_CACHE.put(simpleKey, converted);
                                        BACKPACK_CONTENTS_CACHE.put(simpleKey, itemsJson);
                                        String simpleKeySlot = simpleKey + "\u0000-1";
                                        BACKPACK_IDENT_PREVIEW_CACHE.put(simpleKeySlot, converted);
                                        BACKPACK_CONTENTS_CACHE.put(simpleKeySlot, itemsJson);
                                    }
                                }
                            } catch (Throwable ignored) {}
                        }
                    }
                } catch (Throwable t) {
                    // если не распарсилось — ниже используем старую схему "uniqueTag\njson"
                    if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                        System.out.println("[VlastConnect][DEBUG] \u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0430\u0440\u0441\u0438\u043d\u0433\u0430 JSON \u043e\u0431\u044a\u0435\u043a\u0442\u0430: " + t.getMessage());
                        t.printStackTrace();
                    }
                }
                if (unique == null) {
                    int nl = data.indexOf('\n');
                    if (nl > 0) {
                        unique = data.substring(0, nl);
                        itemsJson = data.substring(nl + 1);
                        previewJson = itemsJson;
                        if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                            System.out.println("[VlastConnect][DEBUG] \u0418\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u0435\u043c legacy \u0444\u043e\u0440\u043c\u0430\u0442: unique=" + unique + ", itemsJson \u0434\u043b\u0438\u043d\u0430=" + itemsJson.length());
                        }
                    }
                }
                if (unique == null || itemsJson == null) {
                    if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                        System.out.println("[VlastConnect][DEBUG] \u041e\u0428\u0418\u0411\u041a\u0410: unique \u0438\u043b\u0438 itemsJson null. unique=" + unique + ", itemsJson=" + (itemsJson != null ? "not null, \u0434\u043b\u0438\u043d\u0430=" + itemsJson.length() : "null"));
                        System.out.println("[VlastConnect][DEBUG] \u0421\u044b\u0440\u044b\u0435 \u0434\u0430\u043d\u043d\u044b\u0435 (\u043f\u0435\u0440\u0432\u044b\u0435 200 \u0441\u0438\u043c\u0432\u043e\u043b\u043e\u0432): " + (data.length() > 200 ? data.substring(0, 200) : data));
                    }
                    return;
                }
                
                BACKPACK_CONTENTS_CACHE.put(unique, itemsJson);
                if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                    System.out.println("[VlastConnect][DEBUG] \u0421\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u043e \u0432 \u043a\u044d\u0448: unique=" + unique + ", itemsJson \u0434\u043b\u0438\u043d\u0430=" + itemsJson.length());
                }

                // Подробное логирование данных рюкзака
                if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                    System.out.println("[VlastConnect][DEBUG] ========== \u041f\u041e\u041b\u0423\u0427\u0415\u041d\u042b \u0414\u0410\u041d\u041d\u042b\u0415 \u0420\u042e\u041a\u0417\u0410\u041a\u0410 ==========");
                    System.out.println("[VlastConnect][DEBUG] uniqueTag: " + unique);
                    System.out.println("[VlastConnect][DEBUG] JSON \u0434\u043b\u0438\u043d\u0430: " + itemsJson.length());
                    if (itemsJson.length() < 2000) {
                        System.out.println("[VlastConnect][DEBUG] \u041f\u043e\u043b\u043d\u044b\u0439 JSON: " + itemsJson);
                    } else {
                        System.out.println("[VlastConnect][DEBUG] JSON \u043f\u0435\u0440\u0432\u044b\u0435 1000 \u0441\u0438\u043c\u0432\u043e\u043b\u043e\u0432: " + itemsJson.substring(0, 1000));
                        System.out.println("[VlastConnect][DEBUG] JSON \u043f\u043e\u0441\u043b\u0435\u0434\u043d\u0438\u0435 500 \u0441\u0438\u043c\u0432\u043e\u043b\u043e\u0432: " + itemsJson.substring(itemsJson.length() - 500));
                    }
                }

                // Генерируем компактный preview для кэша
                String converted = convertContentsJsonToPreviewString(previewJson);
                if (converted != null) {
                    BACKPACK_PREVIEW_CACHE.put(unique, converted);
                    try { BackpackRequestTracker.clear(unique); } catch (Throwable ignored) {}
                    if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                        System.out.println("[VlastConnect][DEBUG] Received backpack contents for " + unique + ", preview length=" + converted.length());
                    }
                }
            } catch (Throwable e) {
                System.out.println("[VlastConnect][DEBUG] \u041a\u0420\u0418\u0422\u0418\u0427\u0415\u0421\u041a\u0410\u042f \u041e\u0428\u0418\u0411\u041a\u0410 \u0432 \u043e\u0431\u0440\u0430\u0431\u043e\u0442\u0447\u0438\u043a\u0435 BackpackContentsResponsePayload: " + e.getMessage());
                e.printStackTrace();
            }
        });

        ClientPlayNetworking.registerGlobalReceiver(VlastconnectPayload.ID, (payload, context) -> {
            // Полученные данные только логируются
            class_2540 buf = payload.buf();
            if (!VlastconnectConfig.INSTANCE.enableDebugLogs) {
                return;
            }
            System.out.println("[VlastConnect] \u041e\u0442\u043b\u0430\u0434\u043a\u0430: \u041a\u043b\u0438\u0435\u043d\u0442 \u043f\u043e\u043b\u0443\u0447\u0438\u043b \u0434\u0430\u043d\u043d\u044b\u0435: " + buf.readableBytes() + " \u0431\u0430\u0439\u0442");
        });
        
        // Обработчик уведомлений от сервера
        ClientPlayNetworking.registerGlobalReceiver(StatusPayload.ID, (payload, context) -> {
            String notification = payload.message();
            context.client().execute(() -> {
                handleServerNotification(notification);
            });
        });

        // Обработчик подтверждённых сообщений чата от сервера
        ClientPlayNetworking.registerGlobalReceiver(ChatMessagePayload.ID, (payload, context) -> {
            String sender = payload.sender();
            String message = payload.message();
            long timestamp = payload.timestamp();
            context.client().execute(() -> ChatClient.onMessageReceived(sender, message, timestamp));
        });
        
        ClientLoginConnectionEvents.DISCONNECT.register((handler, client) -> {
            System.out.println("[VlastConnect] \u041e\u0442\u043b\u0430\u0434\u043a\u0430: \u041e\u0442\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u043d\u0430 \u044d\u0442\u0430\u043f\u0435 \u043b\u043e\u0433\u0438\u043d\u0430");
        });
    }

    // Конвертация JSON-массива содержимого рюкзака в компактный preview: "slot|key|amount,slot|key|amount,..."
    private static String convertContentsJsonToPreviewString(String json) {
        try {
            JsonElement root = JsonParser.parseString(json);
            if (!root.isJsonArray()) return null;
            JsonArray arr = root.getAsJsonArray();
            StringBuilder sb = new StringBuilder();
            boolean first = true;
            for (JsonElement el : arr) {
                if (!el.isJsonObject()) continue;
                JsonObject o = el.getAsJsonObject();
                int slot = o.has("slot") ? o.get("slot").getAsInt() : -1;
                if (slot < 0 || slot >= 54) continue;
                String key = o.has("key") ? o.get("key").getAsString() : null;
                int amount = o.has("amount") ? o.get("amount").getAsInt() : 1;
                if (key == null || key.isEmpty()) continue;

                if (!first) sb.append(',');
                first = false;
                sb.append(slot).append('|').append(key).append('|').append(Math.max(1, amount));
            }
            return sb.toString();
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static void sendToServer(class_2540 buf) {
        // Отправляем данные на сервер через пакет
        ClientPlayNetworking.send(new VlastconnectPayload(buf));
    }

    public static void sendScanToServer(class_2540 buf) {
        ClientPlayNetworking.send(new ScanPayload(buf));
    }
    
    public static void sendChatMessage(String message) {
        sendChatMessageSafe(message);
    }

    public static boolean isConnectedToMultiplayer() {
        class_310 client = class_310.method_1551();
        return client != null && client.method_1562() != null
            && !client.method_1542()
            && client.method_1558() != null;
    }

    public static boolean sendChatMessageSafe(String message) {
        String msg = message == null ? "" : message.trim();
        if (msg.isEmpty()) return false;
        if (!WhitelistClient.isAllowedCurrentPlayer()) return false;
        if (!isConnectedToMultiplayer()) return false;
        try {
            ClientPlayNetworking.send(new ChatSendPayload(msg));
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static void registerCommands() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            dispatcher.register(ClientCommandManager.literal("vlastconnect")
                .then(ClientCommandManager.literal("resourcepack")
                    .executes(context -> {
                        VlastResourcePackManager.downloadAndApplyResourcePack();
                        context.getSource().sendFeedback(class_2561.method_43471("vlastconnect.resourcepack.command_started"));
                        return 1;
                    })
                )
            );
        });
    }

    public static void sendUiData() {
        class_310 client = class_310.method_1551();
        
        if (client == null || client.field_1724 == null) {
            return;
        }
        
        // Пропускаем отправку в одиночной игре
        if (client.method_1542()) {
            if (!VlastconnectConfig.INSTANCE.enableDebugLogs) {
                return;
            }
            System.out.println("[VlastConnect] \u041e\u0442\u043b\u0430\u0434\u043a\u0430: \u041f\u0440\u043e\u043f\u0443\u0441\u043a \u043e\u0442\u043f\u0440\u0430\u0432\u043a\u0438 UI \u0434\u0430\u043d\u043d\u044b\u0445 \u0432 \u043e\u0434\u0438\u043d\u043e\u0447\u043d\u043e\u0439 \u0438\u0433\u0440\u0435");
            return;
        }
        
        int uiScale = client.field_1690.method_42474().method_41753();
        boolean fullscreen = client.method_22683().method_4498();
        int width = client.method_22683().method_4480();
        int height = client.method_22683().method_4507();
        
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_53002(uiScale);
        buf.method_52964(fullscreen);
        buf.method_53002(width);
        buf.method_53002(height);
        
        sendToServer(buf);
        if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
            System.out.println("[VlastConnect] \u041e\u0442\u043b\u0430\u0434\u043a\u0430: \u041e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u044b UI \u0434\u0430\u043d\u043d\u044b\u0435: scale=" + uiScale + ", fullscreen=" + fullscreen + ", width=" + width + ", height=" + height);
        }
        
        // Обновляем последние отправленные значения и время отправки
        lastSentUiScale = uiScale;
        lastSentFullscreen = fullscreen;
        lastSentWidth = width;
        lastSentHeight = height;
        lastSentAtMs = System.currentTimeMillis();
        lastChangeAtMs = 0L;
    }

    // Ключевые слова запрещённых модов и ресурс-паков
    private static final String[] PROHIBITED_KEYWORDS = new String[] {
        "x-ray", "xray", "wallhack", "hack", "cheat",
        "usp", "esp", "Meteor", "Baritone", "Arbuz",
        "Impact", "Kami Blue", "Future", "Pyro", "Salhack",
        "Delta", "Expensive", "AutoFarm", "Thunderhack",
        "LiquidBounce Nextgen", "WexSide", "Rusherhack",
        "Neverlose", "Excalibur", "Celestial", "Nursultan",
        "Earthhack", "Hydra", "Phobos", "Akrien", "Inertia",
        "Seppuku", "Konas", "Gamesense", "Onix", "Vape",
        "Rise", "Horion", "Sigma", "Wurst", "Jigsaw",
        "ZeroDay", "Serenity", "Pandaware", "Whiteout"
    };

    private static void scanAndSendProhibited() {
        class_310 client = class_310.method_1551();
        if (client == null) return;

        List<String> foundMods = new ArrayList<>();
        // Скан модов
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            String name = mod.getMetadata().getName();
            String id = mod.getMetadata().getId();
            String searchable = (name + " " + id).toLowerCase(Locale.ROOT);
            if (containsProhibited(searchable)) {
                foundMods.add(name + " (" + id + ")");
            }
        }

        List<String> foundPacks = new ArrayList<>();
        // Скан доступных ресурс-паков
        class_3283 rpm = client.method_1520();
        if (rpm != null) {
            for (class_3288 profile : rpm.method_14444()) {
                String title = profile.method_14457().getString();
                String searchable = title.toLowerCase(Locale.ROOT);
                if (containsProhibited(searchable)) {
                    foundPacks.add(title);
                }
            }
        }

        if (foundMods.isEmpty() && foundPacks.isEmpty()) return;

        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_10804(foundMods.size());
        for (String m : foundMods) buf.method_10814(m);
        buf.method_10804(foundPacks.size());
        for (String p : foundPacks) buf.method_10814(p);

        sendScanToServer(buf);
        String msg = "\u041d\u0430\u0439\u0434\u0435\u043d\u044b \u0437\u0430\u043f\u0440\u0435\u0449\u0451\u043d\u043d\u044b\u0435 \u043c\u043e\u0434\u0438\u0444\u0438\u043a\u0430\u0446\u0438\u0438/\u0440\u0435\u0441\u0443\u0440\u0441\u044b: " + String.join(", ", foundMods) + (foundPacks.isEmpty() ? "" : (foundMods.isEmpty() ? "" : "; ") + String.join(", ", foundPacks));
        showStatusToast(msg);
        
        // Добавляем уведомление о запрещённых модах в NotificationManager
        if (!foundMods.isEmpty() || !foundPacks.isEmpty()) {
            NotificationManager.addNotification(
                class_2561.method_43471("vlastconnect.notification.security.prohibited_mods").getString(),
                class_2561.method_43469("vlastconnect.notification.security.prohibited_mods.message", 
                    String.join(", ", foundMods.isEmpty() ? foundPacks : foundMods)).getString(),
                NotificationManager.NotificationType.SECURITY
            );
        }
    }

    private static boolean containsProhibited(String textLowercase) {
        for (String kw : PROHIBITED_KEYWORDS) {
            // Ключевое слово целым словом, а не частью другого ("esp" не в "espresso")
            if (Pattern.compile("(?<![\\p{L}\\p{N}])" + Pattern.quote(kw.toLowerCase(Locale.ROOT)) + "(?![\\p{L}\\p{N}])").matcher(textLowercase).find()) return true;
        }
        return false;
    }

    private static void markChangedAndMaybeSend() {
        long now = System.currentTimeMillis();
        lastChangeAtMs = now;
        if (now - lastSentAtMs >= SEND_DEBOUNCE_MS) {
            sendUiData();
        }
    }

    private static void showStatusToast(String message) {
        class_310 client = class_310.method_1551();
        if (client == null || client.method_1566() == null) return;
        class_370.method_27024(
            client.method_1566(),
            class_370.class_9037.field_47588,
            class_2561.method_43470("VlastConnect"),
            class_2561.method_43470(message)
        );
    }

    // Обработка уведомлений от сервера
    private static void handleServerNotification(String notification) {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null) return;
        
        // Парсим формат "тип|сообщение"
        String[] parts = notification.split("\\|", 2);
        if (parts.length != 2) {
            // Без типа - показываем как say
            handleSayCommand(client, notification);
            return;
        }
        
        String type = parts[0];
        String message = parts[1];
        
        switch (type) {
            case "say":
                handleSayCommand(client, message);
                break;
            case "server_status":
                handleServerStatus(client, message);
                break;
            default:
                // Неизвестный тип - показываем как say
                handleSayCommand(client, message);
                break;
        }
    }
    
    // Обработка статусов сервера
    private static void handleServerStatus(class_310 client, String status) {
        if (client.field_1724 == null) return;
        
        class_2561 chatMessage;
        String notificationTitle;
        String notificationMessage;
        NotificationManager.NotificationType notificationType;
        
        switch (status) {
            case "server_started":
                chatMessage = class_2561.method_43471("vlastconnect.notification.server.started.chat");
                notificationTitle = class_2561.method_43471("vlastconnect.notification.server.started.title").getString();
                notificationMessage = class_2561.method_43471("vlastconnect.notification.server.started.message").getString();
                notificationType = NotificationManager.NotificationType.SUCCESS;
                break;
            case "server_stopped":
                chatMessage = class_2561.method_43471("vlastconnect.notification.server.stopped.chat");
                notificationTitle = class_2561.method_43471("vlastconnect.notification.server.stopped.title").getString();
                notificationMessage = class_2561.method_43471("vlastconnect.notification.server.stopped.message").getString();
                notificationType = NotificationManager.NotificationType.WARNING;
                break;
            default:
                // Неизвестный статус - показываем как есть
                chatMessage = class_2561.method_43469("vlastconnect.notification.server.status.unknown", status);
                notificationTitle = class_2561.method_43471("vlastconnect.notification.server.status.title").getString();
                notificationMessage = status;
                notificationType = NotificationManager.NotificationType.INFO;
                break;
        }
        
        // Отправляем в чат
        client.field_1724.method_7353(chatMessage, false);
        
        // Добавляем в NotificationManager
        NotificationManager.addNotification(notificationTitle, notificationMessage, notificationType);

        // Показываем toast
        showStatusToast(notificationMessage);
    }
    
    // Обработка обычных команд say
    private static void handleSayCommand(class_310 client, String message) {
        if (client.field_1724 == null) return;
        
        // Отправляем в игровой чат
        class_2561 formattedMessage = class_2561.method_43469("vlastconnect.notification.server.say", message);
        client.field_1724.method_7353(formattedMessage, false);
        
        // Добавляем в NotificationManager
        NotificationManager.addNotification(
            class_2561.method_43471("vlastconnect.notification.server.say.title").getString(),
            message,
            NotificationManager.NotificationType.SERVER_STATUS
        );
    }

    public record VlastconnectPayload(class_2540 buf) implements class_8710 {
        public static final class_8710.class_9154<VlastconnectPayload> ID = new class_8710.class_9154<>(CHANNEL);
        public static final class_9139<class_9129, VlastconnectPayload> CODEC = class_9139.method_56438(
            (payload, buf) -> buf.method_52975(payload.buf),
            buf -> {
                byte[] raw = new byte[buf.readableBytes()];
                buf.method_52979(raw);
                return new VlastconnectPayload(new class_2540(Unpooled.wrappedBuffer(raw)));
            }
        );
        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }
    
    public record StatusPayload(String message) implements class_8710 {
        public static final class_8710.class_9154<StatusPayload> ID = new class_8710.class_9154<>(STATUS_CHANNEL);
        public static final class_9139<class_9129, StatusPayload> CODEC = class_9139.method_56438(
            (payload, buf) -> {
                // Кодируем так же, как декодируем: длина (2 байта) + данные UTF-8
                byte[] bytes = payload.message.getBytes(StandardCharsets.UTF_8);
                buf.writeShort(bytes.length).method_52983(bytes);
            },
            buf -> {
                // Декодируем строку: длина (2 байта) + данные UTF-8
                int length = buf.readUnsignedShort();
                String message = buf.readCharSequence(length, StandardCharsets.UTF_8).toString();
                return new StatusPayload(message);
            }
        );
        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }

    public record ScanPayload(class_2540 buf) implements class_8710 {
        public static final class_8710.class_9154<ScanPayload> ID = new class_8710.class_9154<>(SCAN_CHANNEL);
        public static final class_9139<class_9129, ScanPayload> CODEC = class_9139.method_56438(
            (payload, buf) -> buf.method_52975(payload.buf),
            buf -> {
                byte[] raw = new byte[buf.readableBytes()];
                buf.method_52979(raw);
                return new ScanPayload(new class_2540(Unpooled.wrappedBuffer(raw)));
            }
        );
        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }

    public record ChatSendPayload(String message) implements class_8710 {
        public static final class_8710.class_9154<ChatSendPayload> ID = new class_8710.class_9154<>(CHAT_SEND_CHANNEL);
        public static final class_9139<class_9129, ChatSendPayload> CODEC = class_9139.method_56438(
            (payload, buf) -> buf.method_10788(payload.message, 256),
            buf -> new ChatSendPayload(buf.method_10800(256))
        );
        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }

    public record ChatMessagePayload(String sender, String message, long timestamp) implements class_8710 {
        public static final class_8710.class_9154<ChatMessagePayload> ID = new class_8710.class_9154<>(CHAT_MSG_CHANNEL);
        public static final class_9139<class_9129, ChatMessagePayload> CODEC = class_9139.method_56438(
            (payload, buf) -> {
                buf.method_10788(payload.sender, 64);
                buf.method_10788(payload.message, 512);
                buf.method_52974(payload.timestamp);
            },
            buf -> {
                String sender = buf.method_10800(64);
                String message = buf.method_10800(512);
                long timestamp = buf.readLong();
                
                // Обрабатываем возможные лишние байты
                int remaining = buf.readableBytes();
                if (remaining > 0) {
                    byte[] extra = new byte[remaining];
                    buf.method_52979(extra);
                    if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                        System.out.println("[VlastConnect] Found " + remaining + " extra bytes in ChatMessagePayload: " + Arrays.toString(extra));
                    }
                }
                
                return new ChatMessagePayload(sender, message, timestamp);
            }
        );
        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }

    public record BackpackPreviewRequestPayload(class_2540 buf) implements class_8710 {
        public static final class_8710.class_9154<BackpackPreviewRequestPayload> ID = new class_8710.class_9154<>(BACKPACK_PREVIEW_REQ);
        public static final class_9139<class_9129, BackpackPreviewRequestPayload> CODEC = class_9139.method_56438(
            (payload, out) -> out.method_52975(payload.buf),
            in -> {
                byte[] raw = new byte[in.readableBytes()];
                in.method_52979(raw);
                return new BackpackPreviewRequestPayload(new class_2540(Unpooled.wrappedBuffer(raw)));
            }
        );
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    public record BackpackPreviewResponsePayload(class_2540 buf) implements class_8710 {
        public static final class_8710.class_9154<BackpackPreviewResponsePayload> ID = new class_8710.class_9154<>(BACKPACK_PREVIEW_RES);
        public static final class_9139<class_9129, BackpackPreviewResponsePayload> CODEC = class_9139.method_56438(
            (payload, out) -> out.method_52975(payload.buf),
            in -> {
                byte[] raw = new byte[in.readableBytes()];
                in.method_52979(raw);
                return new BackpackPreviewResponsePayload(new class_2540(Unpooled.wrappedBuffer(raw)));
            }
        );
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    // Запрос превью рюкзака по номеру слота с метаданными предмета (JSON)
    public record BackpackPreviewRequestSlotPayload(class_2540 buf) implements class_8710 {
        public static final class_8710.class_9154<BackpackPreviewRequestSlotPayload> ID = new class_8710.class_9154<>(BACKPACK_PREVIEW_REQ_SLOT);
        public static final class_9139<class_9129, BackpackPreviewRequestSlotPayload> CODEC = class_9139.method_56438(
            (payload, out) -> out.method_52975(payload.buf),
            in -> {
                byte[] raw = new byte[in.readableBytes()];
                in.method_52979(raw);
                return new BackpackPreviewRequestSlotPayload(new class_2540(Unpooled.wrappedBuffer(raw)));
            }
        );
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    // Запрос полного содержимого рюкзака по uniqueTag
    public record BackpackContentsRequestPayload(class_2540 buf) implements class_8710 {
        public static final class_8710.class_9154<BackpackContentsRequestPayload> ID = new class_8710.class_9154<>(BACKPACK_CONTENTS_REQ);
        public static final class_9139<class_9129, BackpackContentsRequestPayload> CODEC = class_9139.method_56438(
            (payload, out) -> out.method_52975(payload.buf),
            in -> {
                byte[] raw = new byte[in.readableBytes()];
                in.method_52979(raw);
                return new BackpackContentsRequestPayload(new class_2540(Unpooled.wrappedBuffer(raw)));
            }
        );
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    // Ответ с полным содержимым — сырые байты (ожидается JSON)
    public record BackpackContentsResponsePayload(class_2540 buf) implements class_8710 {
        public static final class_8710.class_9154<BackpackContentsResponsePayload> ID = new class_8710.class_9154<>(BACKPACK_CONTENTS_RES);
        public static final class_9139<class_9129, BackpackContentsResponsePayload> CODEC = class_9139.method_56438(
            (payload, out) -> out.method_52975(payload.buf),
            in -> {
                byte[] raw = new byte[in.readableBytes()];
                in.method_52979(raw);
                return new BackpackContentsResponsePayload(new class_2540(Unpooled.wrappedBuffer(raw)));
            }
        );
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    // Запрос идентификации рюкзака
    public record BackpackIdentRequestPayload(class_2540 buf) implements class_8710 {
        public static final class_8710.class_9154<BackpackIdentRequestPayload> ID = new class_8710.class_9154<>(BACKPACK_IDENT_REQ);
        public static final class_9139<class_9129, BackpackIdentRequestPayload> CODEC = class_9139.method_56438(
            (payload, out) -> out.method_52975(payload.buf),
            in -> {
                byte[] raw = new byte[in.readableBytes()];
                in.method_52979(raw);
                return new BackpackIdentRequestPayload(new class_2540(Unpooled.wrappedBuffer(raw)));
            }
        );
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }
}
