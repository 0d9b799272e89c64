/*
 * Hooks the item tooltip event to mark backpack items and, while the Shift check passes on a
 * multiplayer connection, ask the server for their contents. isBackpack decides what counts as a
 * backpack using PublicBukkitValues string keys, a display-name match, a CustomModelData range and
 * a player-head test. All NBT reads go through getItemNbt, which tries reflective accessors first
 * and then the custom data component. The unique tag is sent as raw UTF-8 in both a contents
 * request and a preview request, throttled to one send per second per tag through LAST_REQ_MS, and
 * the send time is then recorded in BackpackRequestTracker. Other helpers reuse the same lookup to
 * read the unique tag or to turn the cached preview string into tooltip lines.
 */
package valdarel.vlastconnect.client;

import io.netty.buffer.Unpooled;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_437;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

/**
 * Добавляет в тултип рюкзака подсказку про Shift, а при зажатом Shift запрашивает у сервера содержимое рюкзака.
 * Рюкзак распознаётся по PDC (PublicBukkitValues): exbacks:backpack_preview, unique и tag.
 *
 * Формат backpack_preview: записи через запятую, поля внутри записи через '|';
 * второе поле — id предмета, третье — количество.
 */
public final class BackpackTooltip {
    /**
     * Only static members are used, so no instances are created.
     */
    private BackpackTooltip() {}

    // Ключи PDC от ExBackpacks (PublicBukkitValues)
    private static final String BUKKIT_VALUES_KEY = "PublicBukkitValues";
    /**
     * Each key is looked up inside the PublicBukkitValues compound and only counts when stored as
     * a string (NBT type id 8).
     */
    private static final String PREVIEW_KEY = "exbacks:backpack_preview";
    private static final String UNIQUE_KEY = "exbacks:backpack_unique_tag";
    private static final String TAG_KEY    = "exbacks:backpack_tag";

    // Простейший троттлинг запросов содержимого: не чаще 1/сек на unique
    private static final ConcurrentHashMap<String, Long> LAST_REQ_MS = new ConcurrentHashMap<>();
    /**
     * The throttle passes when the time since the last send for the same tag is at least this many
     * milliseconds.
     */
    private static final long REQ_THROTTLE_MS = 1000L;

    /**
     * Регистрация колбэка тултипа предметов.
     */
    public static void register() {
        // Each call adds one more listener to the Fabric event, so the listener runs once per
        // registration.
        System.out.println("[VlastConnect] BackpackTooltip.register() init");

        // Основной колбэк тултипа: распознаёт рюкзак и при зажатом Shift отправляет запросы на сервер
        ItemTooltipCallback.EVENT.register((stack, ctx, type, lines) -> {
            // The outer catch swallows every Throwable thrown in this listener, so a failure drops
            // the hint line or the requests without breaking tooltip rendering.
            try {
                // Items that are not backpacks get no extra lines at all.
                if (!isBackpack(stack)) return;
                // Показываем только если зажат Shift
                if (!class_437.method_25442()) {
                    // The hint is a translatable text styled with a formatting value, and the
                    // early return means no request goes out until the key check passes.
                    lines.add(class_2561.method_43471("vlastconnect.backpack.press_shift")
                            .method_27692(class_124.field_1063));
                    return;
                }
                // Every diagnostic print in this class depends on the enableDebugLogs flag, so
                // normal play produces only the register message.
                if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                    System.out.println("[VlastConnect][DEBUG] ItemTooltipCallback: рюкзак найден, Shift нажат, отправляем запрос");
                }
                // Достаём unique tag для передачи на сервер
                String unique = null;
                // This inline lookup matches extractUniqueTag without its logging; on failure
                // unique stays null, which skips the tagged requests but still allows the
                // slot-based preview request below.
                try {
                    class_2487 nbt = getItemNbt(stack);
                    if (nbt != null) {
                        class_2487 pub = nbt.method_10562(BUKKIT_VALUES_KEY);
                        // Requiring type id 8 means a tag stored under this key as a non-string
                        // value is treated as absent.
                        if (pub != null && pub.method_10573(UNIQUE_KEY, 8)) {
                            unique = pub.method_10558(UNIQUE_KEY);
                        }
                    }
                } catch (Throwable t) {
                    if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                        System.out.println("[VlastConnect][DEBUG] Ошибка извлечения unique tag в ItemTooltipCallback: " + t.getMessage());
                    }
                }
                if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                    System.out.println("[VlastConnect][DEBUG] Shift нажат, unique=" + unique + ", connected=" + VlastconnectClient.isConnectedToMultiplayer());
                }
                // Запрашиваем содержимое, если подключены к серверу
                if (VlastconnectClient.isConnectedToMultiplayer()) {
                    // The time is read once and used for both the throttle comparison and the
                    // stored value.
                    long now = System.currentTimeMillis();
                    // Without a unique tag, both payload requests and the tracker update are
                    // skipped.
                    if (unique == null || unique.isEmpty()) {
                        if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                            System.out.println("[VlastConnect][DEBUG] unique tag пуст или null");
                        }
                    } else {
                        Long last = LAST_REQ_MS.get(unique);
                        // Example: a send at 1000 ms, then a hover at 1500 ms gives 500 < 1000 and
                        // is skipped; a hover at 2000 ms gives 1000 and sends again.
                        if (last != null && now - last < REQ_THROTTLE_MS) {
                            if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                                System.out.println("[VlastConnect][DEBUG] Запрос пропущен из-за троттлинга (последний запрос был " + (now - last) + "мс назад)");
                            }
                        } else {
                            // The time is stored before sending, so a failed send still blocks new
                            // attempts for this tag during the next second.
                            LAST_REQ_MS.put(unique, now);
                            if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                                System.out.println("[VlastConnect][DEBUG] Отправляем запрос содержимого для unique=" + unique);
                            }
                            
                            // Отправляем BackpackContentsRequestPayload для получения данных
                            try {
                                // A fresh unpooled heap buffer is made for each request, and it
                                // holds only the tag bytes.
                                class_2540 buf = new class_2540(Unpooled.buffer());
                                // Отправляем unique tag как UTF-8 без префикса длины
                                byte[] uniqueBytes = unique.getBytes(StandardCharsets.UTF_8);
                                // The bytes are written without a length prefix, so the payload
                                // length equals the tag's UTF-8 byte count: "abc" is 3 bytes, and
                                // each Cyrillic letter adds 2.
                                buf.method_52983(uniqueBytes);
                                if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                                    System.out.println("[VlastConnect][DEBUG] Отправляем BackpackContentsRequestPayload: unique=" + unique + ", bytes=" + uniqueBytes.length);
                                }
                                // The contents request is only sent when the client reports that
                                // it can send on this payload's channel; otherwise nothing is sent
                                // and only a debug line is logged.
                                boolean canSend = ClientPlayNetworking.canSend(VlastconnectClient.BackpackContentsRequestPayload.ID);
                                if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                                    System.out.println("[VlastConnect][DEBUG] canSend(BackpackContentsRequestPayload.ID)=" + canSend);
                                }
                                if (canSend) {
                                    ClientPlayNetworking.send(new VlastconnectClient.BackpackContentsRequestPayload(buf));
                                    if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                                        System.out.println("[VlastConnect][DEBUG] Запрос BackpackContentsRequestPayload успешно отправлен для unique=" + unique);
                                    }
                                } else {
                                    if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                                        System.out.println("[VlastConnect][DEBUG] ОШИБКА: Не могу отправить BackpackContentsRequestPayload - канал не зарегистрирован!");
                                    }
                                }
                            } catch (Throwable t) {
                                if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                                    System.out.println("[VlastConnect][DEBUG] Ошибка отправки BackpackContentsRequestPayload: " + t.getMessage());
                                    t.printStackTrace();
                                }
                            }
                            // The preview request has its own try block, so a failure in the
                            // contents request does not stop it, and the reverse also holds.
                            try {
                                // Также шлём запрос предпросмотра
                                class_2540 buf2 = new class_2540(Unpooled.buffer());
                                // The encoding matches the contents request: raw UTF-8 bytes of
                                // the same tag, with no length prefix.
                                buf2.method_52983(unique.getBytes(StandardCharsets.UTF_8));
                                ClientPlayNetworking.send(new VlastconnectClient.BackpackPreviewRequestPayload(buf2));
                                if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                                    System.out.println("[VlastConnect][DEBUG] Запрос BackpackPreviewRequestPayload отправлен для unique=" + unique);
                                }
                            } catch (Throwable t) {
                                if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                                    System.out.println("[VlastConnect][DEBUG] Ошибка отправки BackpackPreviewRequestPayload: " + t.getMessage());
                                    t.printStackTrace();
                                }
                            }
                            
                            // Отмечаем время запроса
                            BackpackRequestTracker.setRequestTime(unique);
                            // The tracker time is set after both send attempts whatever their
                            // outcome, so BackpackRequestTracker.isAwaiting reports true for this
                            // tag for the next ten seconds.
                            if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                                System.out.println("[VlastConnect][DEBUG] Время запроса установлено для " + unique);
                            }
                        }
                    }
                    // Дополнительный запрос предпросмотра по слоту (-1) с метаданными стака
                    try {
                        // This call runs on every Shift tooltip pass while connected. It is
                        // outside the per-tag throttle, runs even when no unique tag was found,
                        // and passes slot -1 together with the stack.
                        VlastconnectClient.requestBackpackPreviewBySlotWithMeta(-1, stack);
                    } catch (Throwable ignored) {}
                }
            } catch (Throwable ignored) {}
        });
    }

    /** Пытаемся достать unique tag из PDC PublicBukkitValues. */
    private static String extractUniqueTag(class_1799 stack) {
        // The lookup returns null at the first missing level and logs which level was missing;
        // when the key is absent it also prints the key set of PublicBukkitValues.
        try {
            class_2487 nbt = getItemNbt(stack);
            if (nbt == null) {
                if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                    System.out.println("[VlastConnect][DEBUG] BackpackTooltip.extractUniqueTag: NBT null");
                }
                return null;
            }
            class_2487 pub = nbt.method_10562(BUKKIT_VALUES_KEY);
            if (pub == null) {
                if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                    System.out.println("[VlastConnect][DEBUG] BackpackTooltip.extractUniqueTag: PublicBukkitValues null");
                }
                return null;
            }
            if (pub.method_10573(UNIQUE_KEY, 8)) {
                String unique = pub.method_10558(UNIQUE_KEY);
                if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                    System.out.println("[VlastConnect][DEBUG] BackpackTooltip.extractUniqueTag: найден unique=" + unique);
                }
                return unique;
            } else {
                if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                    System.out.println("[VlastConnect][DEBUG] BackpackTooltip.extractUniqueTag: ключ " + UNIQUE_KEY + " не найден в PublicBukkitValues");
                    System.out.println("[VlastConnect][DEBUG] BackpackTooltip.extractUniqueTag: доступные ключи в PublicBukkitValues: " + pub.method_10541());
                }
            }
        } catch (Throwable t) {
            if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                System.out.println("[VlastConnect][DEBUG] BackpackTooltip.extractUniqueTag: ошибка " + t.getMessage());
                t.printStackTrace();
            }
        }
        return null;
    }

    /** Проверяет, есть ли кэш предпросмотра у стака. */
    private static boolean hasPreview(class_1799 stack) {
        // An empty stack returns false before any NBT lookup; otherwise the result is true only
        // when the preview entry is stored as a string.
        if (stack.method_7960()) return false;
        class_2487 nbt = getItemNbt(stack);
        if (nbt == null) return false;
        class_2487 pub = nbt.method_10562(BUKKIT_VALUES_KEY);
        return pub != null && pub.method_10573(PREVIEW_KEY, 8);
    }

    /** Проверяет, является ли предмет рюкзаком. */
    public static boolean isBackpack(class_1799 stack) {
        // The result is the OR of four independent tests, so a match on any single one (PDC keys,
        // name, model-data range or player head) is enough.
        if (stack.method_7960()) return false;
        class_2487 nbt = getItemNbt(stack);
        boolean hasPdc = false;
        if (nbt != null) {
            class_2487 pub = nbt.method_10562(BUKKIT_VALUES_KEY);
            if (pub != null) {
                boolean hasUnique = pub.method_10573(UNIQUE_KEY, 8);
                boolean hasTag = pub.method_10573(TAG_KEY, 8);
                boolean hasPreview = pub.method_10573(PREVIEW_KEY, 8);
                // Any one of the three string keys is enough, even when the other two are missing.
                hasPdc = hasUnique || hasTag || hasPreview;
            }
        }
        // Лёгкий фолбэк по имени: "рюкзак" или "backpack" в любом регистре
        boolean nameLooks = false;
        try {
            // A null name becomes an empty string, and an exception leaves nameLooks false.
            // Matching uses the lowercased display text, so "My BackPack" matches.
            String dn = stack.method_7964() != null ? stack.method_7964().getString() : "";
            String low = dn.toLowerCase(Locale.ROOT);
            nameLooks = low.contains("рюкзак") || low.contains("backpack");
        } catch (Throwable ignored) {}
        // Фолбэк по CustomModelData (100001..100003)
        int cmd = -1;
        // The CustomModelData entry in the compound is used when present; otherwise the component
        // lookup runs. In both paths, -1 stands for no value.
        if (nbt != null && nbt.method_10545("CustomModelData")) {
            cmd = nbt.method_10550("CustomModelData");
        } else {
            // Пытаемся получить CustomModelData через DataComponentTypes
            cmd = getCustomModelDataFromComponents(stack);
        }
        // The range is inclusive: 100001 to 100003 match, while 100000 and 100004 do not.
        boolean looksLikeBackpack = cmd >= 100001 && cmd <= 100003;
        // player_head с любым положительным CustomModelData тоже считается рюкзаком
        boolean playerHeadWithCmd = cmd > 0 && stack.method_7909().toString().equals("minecraft:player_head");
        return hasPdc || nameLooks || looksLikeBackpack || playerHeadWithCmd;
    }

    /** Строит строки предпросмотра из нашего кэша PDC. */
    private static List<class_2561> buildPreviewLines(class_1799 stack) {
        // Every missing level returns the empty list rather than null, so callers can append the
        // result directly.
        List<class_2561> out = new ArrayList<>();
        if (stack.method_7960()) return out;
        class_2487 nbt = getItemNbt(stack);
        if (nbt == null) return out;
        class_2487 pub = nbt.method_10562(BUKKIT_VALUES_KEY);
        if (pub == null) return out;
        // The value is read without a type check; a null or empty value yields no lines.
        String data = pub.method_10558(PREVIEW_KEY);
        if (data == null || data.isEmpty()) return out;

        // Парсим записи: первое поле не используется, затем id и количество
        String[] entries = data.split(",");
        int shown = 0;
        for (String e : entries) {
            String[] parts = e.split("\\|");
            if (parts.length >= 3) {
                String id = parts[1];
                String count = parts[2];
                // Простой вывод: "- <id> ×<count>", не более 27 строк
                out.add(class_2561
                        .method_43470(" - " + id + " ×" + count)
                        .method_27692(class_124.field_1080));
                // The counter only rises when a line is added, so skipped entries do not count
                // toward the limit of 27.
                if (++shown >= 27) break;
            }
        }
        return out;
    }

    /**
     * Accessors are tried in a fixed order and the first compound found is returned. When that
     * compound holds a compound-typed "tag" entry (type id 10), the inner compound is returned
     * instead, so callers read the level that holds PublicBukkitValues.
     */
    private static class_2487 getItemNbt(class_1799 stack) {
        // Try different method names for compatibility across versions
        try {
            // First try getNbt
            if (hasMethod(stack, "getNbt")) {
                // With no arguments, invokeMethod looks up and calls the zero-argument method of
                // that name.
                Object result = invokeMethod(stack, "getNbt");
                if (result instanceof class_2487 nbt) {
                    // Handle case where the nbt contains a "tag" sub-compound
                    if (nbt.method_10573("tag", 10)) {
                        return nbt.method_10562("tag");
                    }
                    return nbt;
                }
            }
            // Then try getOrCreateNbt
            if (hasMethod(stack, "getOrCreateNbt")) {
                // This step is reached only when getNbt does not exist or returned something other
                // than a compound, such as null.
                Object result = invokeMethod(stack, "getOrCreateNbt");
                if (result instanceof class_2487 nbt) {
                    // Handle case where the nbt contains a "tag" sub-compound
                    if (nbt.method_10573("tag", 10)) {
                        return nbt.method_10562("tag");
                    }
                    return nbt;
                }
            }
            // Then try writeNbt with fresh compound
            class_2487 nbt = new class_2487();
            if (hasMethod(stack, "writeNbt", class_2487.class)) {
                invokeMethod(stack, "writeNbt", nbt);
                if (nbt.method_10573("tag", 10)) {
                    return nbt.method_10562("tag");
                }
                return nbt;
            }
            // Finally fallback to the custom data component
            try {
                // The last fallback reads the custom data component; a stack without that
                // component yields null.
                class_9279 cd = stack.method_57824(class_9334.field_49628);
                if (cd == null) return null;
                return cd.method_57463();
            } catch (Throwable t) {
                return null;
            }
        } catch (Exception e) {
            // Reflection failures from the steps above end here and return null; the inner catch
            // covers only the component step.
            if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                System.out.println("[VlastConnect][DEBUG] BackpackTooltip.getItemNbt: ошибка: " + e.getMessage());
            }
            return null;
        }
    }
    
    /**
     * Пытается получить CustomModelData через DataComponentTypes
     */
    private static int getCustomModelDataFromComponents(class_1799 stack) {
        // Every missing class, field or method, and every exception, ends in -1, which isBackpack
        // treats as no model data.
        try {
            // Используем рефлексию для доступа к DataComponentTypes.CUSTOM_MODEL_DATA
            Class<?> dct = Class.forName("net.minecraft.component.DataComponentTypes");
            Object customModelDataType = dct.getField("CUSTOM_MODEL_DATA").get(null);
            if (customModelDataType == null) return -1;
            
            // Получаем компонент из стака
            Object component = stack.getClass().getMethod("get", customModelDataType.getClass())
                .invoke(stack, customModelDataType);
            if (component == null) return -1;
            
            // Пробуем разные способы получения значения
            try {
                return (Integer) component.getClass().getMethod("value").invoke(component);
            } catch (Throwable ignored) {}
            
            try {
                return (Integer) component.getClass().getMethod("getValue").invoke(component);
            } catch (Throwable ignored) {}
            
            try {
                return (Integer) component.getClass().getMethod("intValue").invoke(component);
            } catch (Throwable ignored) {}
            
            return -1;
        } catch (Throwable t) {
            return -1;
        }
    }
    
    /**
     * The custom data component is read the same reflective way: copyNbt, then getNbt, then apply
     * onto a new compound. The first compound produced is returned, or null if all three fail.
     */
    private static class_2487 getNbtFromComponents(class_1799 stack) {
        try {
            // Try DataComponentTypes.CUSTOM_DATA
            Class<?> dct = Class.forName("net.minecraft.component.DataComponentTypes");
            Object customDataType = dct.getField("CUSTOM_DATA").get(null);
            if (customDataType == null) return null;
            Object component = stack.getClass().getMethod("get", customDataType.getClass())
                .invoke(stack, customDataType);
            if (component == null) return null;
            try {
                Object n = component.getClass().getMethod("copyNbt").invoke(component);
                if (n instanceof class_2487 nc) return nc;
            } catch (Throwable ignored) {}
            try {
                Object n = component.getClass().getMethod("getNbt").invoke(component);
                if (n instanceof class_2487 nc) return nc;
            } catch (Throwable ignored) {}
            try {
                class_2487 out = new class_2487();
                component.getClass().getMethod("apply", class_2487.class).invoke(component, out);
                return out;
            } catch (Throwable ignored2) {}
        } catch (Throwable t) {
            return null;
        }
        return null;
    }

    /**
     * getMethod finds only public methods, including inherited ones, and the parameter types must
     * match exactly.
     */
    private static boolean hasMethod(Object obj, String methodName, Class<?>... parameterTypes) {
        try {
            obj.getClass().getMethod(methodName, parameterTypes);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    private static Object invokeMethod(Object obj, String methodName, Object... args) throws Exception {
        // Parameter types are taken from the runtime classes of the arguments, so a null argument
        // throws NullPointerException and a subclass argument does not match a supertype
        // parameter.
        Method method = obj.getClass().getMethod(methodName, Arrays.stream(args).map(Object::getClass).toArray(Class[]::new));
        // setAccessible lets invoke go ahead when the public method is declared in a class that is
        // not itself public.
        method.setAccessible(true);
        return method.invoke(obj, args);
    }
}
