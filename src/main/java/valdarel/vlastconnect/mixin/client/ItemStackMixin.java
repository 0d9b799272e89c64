package valdarel.vlastconnect.mixin.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import valdarel.vlastconnect.client.BackpackRequestTracker;
import valdarel.vlastconnect.client.BackpackTooltipData;
import valdarel.vlastconnect.client.VlastconnectClient;
import valdarel.vlastconnect.client.VlastconnectConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1887;
import net.minecraft.class_2378;
import net.minecraft.class_2487;
import net.minecraft.class_2497;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2522;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_5632;
import net.minecraft.class_7887;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_9279;
import net.minecraft.class_9280;
import net.minecraft.class_9290;
import net.minecraft.class_9300;
import net.minecraft.class_9334;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1799.class)
public class ItemStackMixin {
    
    @Inject(method = "getTooltipData", at = @At("HEAD"), cancellable = true)
    private void vlastconnect$getTooltipData(CallbackInfoReturnable<Optional<class_5632>> cir) {
        class_1799 stack = (class_1799)(Object)this;
        
        // Добавляем отладочную информацию
        boolean isBackpack = isBackpack(stack);
        boolean shiftDown = class_437.method_25442();
        
        if (isBackpack && shiftDown && VlastconnectConfig.INSTANCE.enableDebugLogs) {
            try {
                String name = stack.method_7964() != null ? stack.method_7964().getString() : "null";
                System.out.println("[VlastConnect][DEBUG] getTooltipData: рюкзак=" + name + ", shiftDown=true");
            } catch (Throwable ignored) {}
        }
        
        // Пытаемся найти превью рюкзака
        if (isBackpack(stack) && class_437.method_25442()) { // Shift нажат
            if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                System.out.println("[VlastConnect][DEBUG] Обрабатываем рюкзак с Shift");
            }
            // Пытаемся получить превью из кэша или NBT
            try {
                Map<String, Object> backpackData = getBackpackItemsWithSlots(stack);
                if (backpackData != null) {
                    @SuppressWarnings("unchecked")
                    List<class_1799> items = (List<class_1799>) backpackData.get("items");
                    class_1799[] slots = (class_1799[]) backpackData.get("slots");
                    Object awaitingObj = backpackData.get("awaiting");
                    boolean awaiting = awaitingObj instanceof Boolean ? (Boolean) awaitingObj : false;
                    
                    if (items == null) {
                        items = new java.util.ArrayList<>();
                    }
                    
                    // Ничего не показываем, только если нет ни предметов, ни слотов, ни ожидания (и сервер не ответил, что рюкзак пуст)
                    String unique = extractUniqueTag(stack);
                    if (items.isEmpty() && slots == null && !awaiting && (unique == null || !VlastconnectClient.BACKPACK_PREVIEW_CACHE.containsKey(unique))) {
                        return;
                    }
                    
                    BackpackTooltipData tooltipData = new BackpackTooltipData(items, slots, awaiting);
                    cir.setReturnValue(Optional.of(tooltipData));
                }
            } catch (Throwable t) {
                // Fallback на старый метод
                try {
                    List<class_1799> items = getBackpackItemsOld(stack);
                    boolean awaiting = items.isEmpty() && extractUniqueTag(stack) != null;
                    
                    // Ничего не показываем, только если нет ни предметов, ни ожидания
                    if (items.isEmpty() && !awaiting) {
                        return;
                    }
                    
                    BackpackTooltipData tooltipData = new BackpackTooltipData(items, awaiting);
                    cir.setReturnValue(Optional.of(tooltipData));
                } catch (Throwable ignored) {}
            }
        }
    }

    private static boolean isBackpack(class_1799 stack) {
        if (stack == null || stack.method_7960()) return false;
        // 1) Быстрый путь по имени
        try {
            String name = stack.method_7964() != null ? stack.method_7964().getString() : "";
            String low = name.toLowerCase(java.util.Locale.ROOT);
            if (low.contains("рюкзак") || low.contains("backpack")) return true;
        } catch (Throwable ignored) {}
        // 2) Сигнатуры NBT
        class_2487 root = getStackNbt(stack);
        if (root == null) return false;
        class_2487 base = root.method_10573("tag", 10) ? root.method_10562("tag") : root;
        class_2487 pub = base.method_10562("PublicBukkitValues");
        if (pub != null && (pub.method_10573("exbacks:backpack_preview", 8) || pub.method_10573("exbacks:backpack_unique_tag", 8))) return true;
        int cmd = base.method_10545("CustomModelData") ? base.method_10550("CustomModelData") : -1;
        if (cmd >= 100001 && cmd <= 100003) return true;
        return false;
    }
    
    private static List<class_1799> getBackpackItemsOld(class_1799 stack) {
        List<class_1799> items = new java.util.ArrayList<>();
        
        // 1. Пытаемся получить по уникальному тегу
        String unique = extractUniqueTag(stack);
        if (unique != null && !unique.isEmpty()) {
            // Пытаемся получить из кэша
            String cached = VlastconnectClient.BACKPACK_PREVIEW_CACHE.get(unique);
            if (cached != null && !cached.isEmpty()) {
                items = parsePreviewData(cached);
            }
        }
        
        // 2. Если не нашли по уникальному тегу, пытаемся получить из NBT
        if (items.isEmpty()) {
            String preview = getPreviewFromNbt(stack);
            if (preview != null && !preview.isEmpty()) {
                items = parsePreviewData(preview);
            }
        }
        
        return items;
    }
    private static Map<String, Object> getBackpackItemsWithSlots(class_1799 stack) {
        Map<String, Object> result = new java.util.HashMap<>();
        List<class_1799> items = new java.util.ArrayList<>();
        class_1799[] slots = null;
        boolean awaiting = false;
        
        if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
            System.out.println("[VlastConnect][DEBUG] getBackpackItemsWithSlots вызван");
        }
        
        // 1. Пытаемся получить по уникальному тегу
        String unique = extractUniqueTag(stack);
        if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
            System.out.println("[VlastConnect][DEBUG] unique tag: " + unique);
        }
        
        if (unique != null && !unique.isEmpty()) {
            // Пытаемся получить полные данные из кэша
            String fullJson = VlastconnectClient.BACKPACK_CONTENTS_CACHE.get(unique);
            if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                System.out.println("[VlastConnect][DEBUG] Проверяем кэш. fullJson=" + (fullJson != null ? "найден, длина=" + fullJson.length() : "null"));
            }
            
            if (fullJson != null && !fullJson.isEmpty()) {
                if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                    System.out.println("[VlastConnect][DEBUG] Найден fullJson в кэше, парсим");
                }
                Map<String, Object> parsed = parseFullJsonDataWithSlots(fullJson);
                items = (List<class_1799>) parsed.get("items");
                slots = (class_1799[]) parsed.get("slots");
                if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                    System.out.println("[VlastConnect][DEBUG] После парсинга: items=" + items.size() + ", slots=" + (slots != null ? "" : "null"));
                }
            } else {
                // Fallback на старый формат
                String cached = VlastconnectClient.BACKPACK_PREVIEW_CACHE.get(unique);
                if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                    System.out.println("[VlastConnect][DEBUG] fullJson не найден, проверяем старый формат. cached=" + (cached != null ? "" : "null"));
                }
                if (cached != null && !cached.isEmpty()) {
                    items = parsePreviewData(cached);
                    if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                        System.out.println("[VlastConnect][DEBUG] Старый формат распарсен, items=" + items.size());
                    }
                }
            }
            // Ожидание — только если действительно нет ни items, ни slots
            if (items.isEmpty() && slots == null) {
                try { awaiting = BackpackRequestTracker.isAwaiting(unique); } catch (Throwable ignored) { awaiting = false; }
            } else {
                // Мы получили данные — ожидание завершено
                awaiting = false;
            }
        }
        
        // 2. Если не нашли по уникальному тегу (или items пуст), пытаемся получить из NBT
        if (items.isEmpty() && slots == null) {
            String preview = getPreviewFromNbt(stack);
            if (preview != null && !preview.isEmpty()) {
                items = parsePreviewData(preview);
            }
        }

        // 3. Если всё ещё пусто — пробуем отпечаток (identity) без уникального тега
        if (items.isEmpty() && slots == null) {
            try {
                String material = stack != null && stack.method_7909() != null ? stack.method_7909().toString() : "";
                String name = "";
                try { name = stack != null && stack.method_7964() != null ? stack.method_7964().getString() : ""; } catch (Throwable ignored2) {}
                int cmd = -1;
                try {
                    class_2487 nbt = getStackNbt(stack);
                    if (nbt != null && nbt.method_10545("CustomModelData")) cmd = nbt.method_10550("CustomModelData");
                } catch (Throwable ignored2) {}
                String sig = "-";
                String identKey = material + "\u0000" + name + "\u0000" + cmd + "\u0000" + sig;
                // полный JSON по identity
                String fullJson = VlastconnectClient.BACKPACK_CONTENTS_CACHE.get(identKey);
                if ((fullJson == null || fullJson.isEmpty())) {
                    fullJson = VlastconnectClient.BACKPACK_CONTENTS_CACHE.get(identKey + "\u0000-1");
                }
                if ((fullJson == null || fullJson.isEmpty())) {
                    // ослабляем ключ ещё больше
                    String simpleKey = material + "\u0000" + name + "\u0000-1\u0000-";
                    fullJson = VlastconnectClient.BACKPACK_CONTENTS_CACHE.get(simpleKey);
                    if ((fullJson == null || fullJson.isEmpty())) {
                        fullJson = VlastconnectClient.BACKPACK_CONTENTS_CACHE.get(simpleKey + "\u0000-1");
                    }
                }
                if (fullJson != null && !fullJson.isEmpty()) {
                    Map<String, Object> parsed = parseFullJsonDataWithSlots(fullJson);
                    items = (List<class_1799>) parsed.get("items");
                    slots = (class_1799[]) parsed.get("slots");
                } else {
                    // соберём из preview-ident кэша
                    String cachedByIdent = VlastconnectClient.BACKPACK_IDENT_PREVIEW_CACHE.get(identKey);
                    if (cachedByIdent == null || cachedByIdent.isEmpty()) cachedByIdent = VlastconnectClient.BACKPACK_IDENT_PREVIEW_CACHE.get(identKey + "\u0000-1");
                    if (cachedByIdent == null || cachedByIdent.isEmpty()) {
                        String simpleKey = material + "\u0000" + name + "\u0000-1\u0000-";
                        cachedByIdent = VlastconnectClient.BACKPACK_IDENT_PREVIEW_CACHE.get(simpleKey);
                        if (cachedByIdent == null || cachedByIdent.isEmpty()) cachedByIdent = VlastconnectClient.BACKPACK_IDENT_PREVIEW_CACHE.get(simpleKey + "\u0000-1");
                    }
                    if (cachedByIdent != null && !cachedByIdent.isEmpty()) items = parsePreviewData(cachedByIdent);
                }
            } catch (Throwable ignored2) {}
        }
        
        if (items == null) items = new java.util.ArrayList<>();
        
        result.put("items", items);
        result.put("slots", slots);
        result.put("awaiting", awaiting);
        
        return result;
    }
    
    private static String extractUniqueTag(class_1799 stack) {
        class_2487 nbt = getStackNbt(stack);
        if (nbt == null) return null;
        class_2487 pub = nbt.method_10562("PublicBukkitValues");
        if (pub == null) return null;
        // Читаем только уникальный тег
        if (pub.method_10573("exbacks:backpack_unique_tag", 8)) {
            return pub.method_10558("exbacks:backpack_unique_tag");
        }
        return null; // fallback отпечаток делаем ниже, в getBackpackItemsWithSlots
    }
    
    private static String getPreviewFromNbt(class_1799 stack) {
        class_2487 nbt = getStackNbt(stack);
        if (nbt == null) return null;
        class_2487 pub = nbt.method_10562("PublicBukkitValues");
        if (pub == null) return null;
        // Сжатое компактное превью в PublicBukkitValues
        if (pub.method_10573("exbacks:backpack_preview", 8)) {
            return pub.method_10558("exbacks:backpack_preview");
        }
        return null;
    }
    
    private static Map<String, Object> parseFullJsonDataWithSlots(String json) {
        Map<String, Object> result = new java.util.HashMap<>();
        List<class_1799> items = new java.util.ArrayList<>();
        class_1799[] slots = null;
        
        if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
            System.out.println("[VlastConnect][DEBUG] parseFullJsonDataWithSlots вызван, JSON длина: " + (json != null ? json.length() : 0));
            if (json != null && json.length() < 500) {
                System.out.println("[VlastConnect][DEBUG] JSON содержимое: " + json);
            }
        }
        
        if (json == null || json.isEmpty()) {
            result.put("items", items);
            result.put("slots", slots);
            return result;
        }
        
        try {
            JsonElement root = JsonParser.parseString(json);
            JsonArray arr = null;
            
            if (root.isJsonArray()) {
                // Старый формат: массив напрямую
                arr = root.getAsJsonArray();
            } else if (root.isJsonObject()) {
                // Новый формат: объект с полем "items"
                JsonObject obj = root.getAsJsonObject();
                
                if (obj.has("items") && obj.get("items").isJsonArray()) {
                    arr = obj.get("items").getAsJsonArray();
                    if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                        System.out.println("[VlastConnect][DEBUG] JSON является объектом с полем items, извлекаем массив");
                    }
                } else {
                    if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                        System.out.println("[VlastConnect][DEBUG] JSON объект не содержит поле items");
                    }
                    result.put("items", items);
                    result.put("slots", slots);
                    return result;
                }
            } else {
                if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                    System.out.println("[VlastConnect][DEBUG] JSON не является массивом или объектом");
                }
                result.put("items", items);
                result.put("slots", slots);
                return result;
            }
            
            if (arr == null) {
                result.put("items", items);
                result.put("slots", slots);
                return result;
            }
            
            if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                System.out.println("[VlastConnect][DEBUG] JSON массив содержит " + arr.size() + " элементов");
            }
            
            boolean separateDifferent = VlastconnectConfig.INSTANCE.backpackSeparateDifferentItems;
            boolean stackPreview = VlastconnectConfig.INSTANCE.backpackStackPreview;
            
            if (stackPreview && !separateDifferent) {
                // Обычное суммирование только одинаковых предметов
                Map<String, class_1799> stacksById = new java.util.HashMap<>();
                
                for (JsonElement el : arr) {
                    if (!el.isJsonObject()) continue;
                    JsonObject o = el.getAsJsonObject();
                    
                    String key = o.has("key") ? o.get("key").getAsString() : null;
                    if (key == null || key.isEmpty()) continue;
                    
                    int amount = o.has("amount") ? o.get("amount").getAsInt() : 1;
                    
                    class_1799 stack = createItemStackFromJson(o);
                    if (stack == null || stack.method_7960()) continue;
                    
                    class_1799 existing = stacksById.get(key);
                    if (existing != null) {
                        existing.method_7933(amount);
                    } else {
                        stack.method_7939(amount);
                        stacksById.put(key, stack);
                    }
                }
                
                items.addAll(stacksById.values());
            } else if (stackPreview && separateDifferent) {
                // Новый режим: группируем только одинаковые предметы с одинаковыми параметрами
                Map<String, class_1799> stacksByKey = new java.util.HashMap<>();
                
                for (JsonElement el : arr) {
                    if (!el.isJsonObject()) continue;
                    JsonObject o = el.getAsJsonObject();
                    
                    String key = o.has("key") ? o.get("key").getAsString() : null;
                    if (key == null || key.isEmpty()) continue;
                    
                    // Создаем ключ уникальности на основе полных данных предмета
                    String uniqueKey = createUniqueItemKey(o);
                    
                    int amount = o.has("amount") ? o.get("amount").getAsInt() : 1;
                    
                    class_1799 stack = createItemStackFromJson(o);
                    if (stack == null || stack.method_7960()) continue;
                    
                    // Проверяем, есть ли уже такой предмет с таким же уникальным ключом
                    class_1799 existing = stacksByKey.get(uniqueKey);
                    if (existing != null) {
                        // Объединяем только если полностью одинаковые
                        existing.method_7933(amount);
                    } else {
                        // Добавляем новый предмет
                        stack.method_7939(amount);
                        stacksByKey.put(uniqueKey, stack);
                    }
                }
                
                items.addAll(stacksByKey.values());
            } else {
                // Режим с позициями: используем исходные индексы слотов, чтобы отличия стеков были на своих местах
                slots = new class_1799[54];

                for (JsonElement el : arr) {
                    if (!el.isJsonObject()) continue;

                    try {
                        JsonObject o = el.getAsJsonObject();

                        String key = o.has("key") ? o.get("key").getAsString() : null;
                        if (key == null || key.isEmpty()) continue;

                        int slot = o.has("slot") ? o.get("slot").getAsInt() : -1;

                        class_1799 stack = createItemStackFromJson(o);
                        if (stack == null || stack.method_7960()) continue;

                        if (slot >= 0 && slot < 54) slots[slot] = stack;
                        items.add(stack);
                    } catch (Throwable t) {
                        if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                            System.out.println("[VlastConnect] Ошибка парсинга элемента рюкзака: " + t.getMessage());
                            t.printStackTrace();
                        }
                    }
                }

                // Если ни один слот не заполнен, слоты не передаём
                boolean hasSlots = false;
                if (slots != null) {
                    for (class_1799 s : slots) { if (s != null && !s.method_7960()) { hasSlots = true; break; } }
                }
                if (!hasSlots) slots = null;
            }
        } catch (Throwable t) {
            if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                System.out.println("[VlastConnect] Ошибка парсинга JSON рюкзака: " + t.getMessage());
                t.printStackTrace();
            }
            try { items = parsePreviewData(json); } catch (Throwable ignored) { items = new java.util.ArrayList<>(); }
        }
        
        result.put("items", items);
        result.put("slots", slots);
        return result;
    }
    
    @SuppressWarnings("unchecked")
    private static List<class_1799> parseFullJsonData(String json) {
        Map<String, Object> result = parseFullJsonDataWithSlots(json);
        return (List<class_1799>) result.get("items");
    }

    private static String createUniqueItemKey(JsonObject o) {
        // Создаем уникальный ключ на основе полных данных предмета
        StringBuilder key = new StringBuilder();
        String itemKey = o.has("key") ? o.get("key").getAsString() : "";
        key.append(itemKey);
        
        // Добавляем display name если есть
        if (o.has("display") && o.get("display").isJsonObject()) {
            JsonObject display = o.get("display").getAsJsonObject();
            if (display.has("Name")) {
                key.append("|name:").append(display.get("Name").getAsString());
            }
        }
        
        // Добавляем зачарования если есть
        if (o.has("Enchantments") && o.get("Enchantments").isJsonArray()) {
            JsonArray enchants = o.get("Enchantments").getAsJsonArray();
            List<String> enchantList = new java.util.ArrayList<>();
            for (JsonElement e : enchants) {
                if (e.isJsonObject()) {
                    JsonObject enchant = e.getAsJsonObject();
                    String id = enchant.has("id") ? enchant.get("id").getAsString() : "";
                    int lvl = enchant.has("lvl") ? enchant.get("lvl").getAsInt() : 0;
                    if (!id.isEmpty()) {
                        enchantList.add(id + ":" + lvl);
                    }
                }
            }
            if (!enchantList.isEmpty()) {
                java.util.Collections.sort(enchantList);
                key.append("|ench:").append(String.join(",", enchantList));
            }
        }
        
        // Добавляем CustomModelData если есть
        if (o.has("CustomModelData")) {
            key.append("|cmd:").append(o.get("CustomModelData").getAsInt());
        }
        
        // Добавляем LodestoneTracker если есть
        if (o.has("LodestoneTracker") || (o.has("nbt") && o.get("nbt").isJsonObject() && o.get("nbt").getAsJsonObject().has("LodestoneTracker"))) {
            JsonObject lodestone = null;
            if (o.has("LodestoneTracker")) {
                lodestone = o.get("LodestoneTracker").getAsJsonObject();
            } else if (o.has("nbt") && o.get("nbt").isJsonObject()) {
                JsonObject nbt = o.get("nbt").getAsJsonObject();
                if (nbt.has("LodestoneTracker")) {
                    lodestone = nbt.get("LodestoneTracker").getAsJsonObject();
                }
            }
            if (lodestone != null) {
                String target = lodestone.has("target") ? lodestone.get("target").toString() : ""; // строка или объект {x, y, z}
                boolean tracked = lodestone.has("tracked") && lodestone.get("tracked").getAsBoolean();
                key.append("|lodestone:").append(target).append(":").append(tracked);
            }
        }
        
        // Добавляем другие уникальные параметры
        if (o.has("nbt") && o.get("nbt").isJsonObject()) {
            JsonObject nbt = o.get("nbt").getAsJsonObject();
            if (nbt.has("Damage")) {
                key.append("|damage:").append(nbt.get("Damage").getAsInt());
            }
            if (nbt.has("RepairCost")) {
                key.append("|repair:").append(nbt.get("RepairCost").getAsInt());
            }
        }
        
        return key.toString();
    }
    
    private static class_1799 createItemStackFromJson(JsonObject o) {
        try {
            String key = o.has("key") ? o.get("key").getAsString() : null;
            if (key == null || key.isEmpty()) return null;
            
            class_1792 item = resolveItemCompat(key);
            if (item == null) {
                if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                    System.out.println("[VlastConnect][DEBUG] Не удалось разрешить предмет: " + key);
                }
                return null;
            }
            
            int amount = o.has("amount") ? o.get("amount").getAsInt() : 1;
            class_1799 stack = new class_1799(item, amount);
            
            if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                System.out.println("[VlastConnect][DEBUG] Создаем ItemStack: " + key + ", amount=" + amount);
            }
            
            // Обрабатываем NBT данные
            class_2487 nbt = null;
            
            if (o.has("nbt")) {
                if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                    System.out.println("[VlastConnect][DEBUG] Найдено поле nbt в JSON");
                }
                try {
                    // Сначала пробуем как JSON объект
                    if (o.get("nbt").isJsonObject()) {
                        JsonObject nbtJson = o.get("nbt").getAsJsonObject();
                        if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                            System.out.println("[VlastConnect][DEBUG] NBT как JSON объект: " + nbtJson.toString());
                        }
                        nbt = parseNbtFromJson(nbtJson);
                        if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                            System.out.println("[VlastConnect][DEBUG] Распарсенный NBT: " + (nbt != null ? nbt.toString() : "null"));
                        }
                    } 
                    // Иначе пробуем как SNBT строку
                    else if (o.get("nbt").isJsonPrimitive()) {
                        String snbt = o.get("nbt").getAsString();
                        if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                            System.out.println("[VlastConnect][DEBUG] NBT как SNBT строка: " + (snbt.substring(0, Math.min(200, snbt.length()))));
                        }
                        // Пробуем парсить как SNBT через парсер
                        try {
                            nbt = class_2522.method_10718(snbt);
                            if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                                System.out.println("[VlastConnect][DEBUG] Распарсенный SNBT: " + (nbt != null ? nbt.toString() : "null"));
                            }
                        } catch (Throwable t) {
                            if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                                System.out.println("[VlastConnect][DEBUG] Ошибка парсинга SNBT: " + t.getMessage());
                            }
                        }
                    }
                } catch (Throwable t) {
                    if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                        System.out.println("[VlastConnect][DEBUG] Ошибка обработки NBT: " + t.getMessage());
                        t.printStackTrace();
                    }
                }
            } else {
                if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                    System.out.println("[VlastConnect][DEBUG] Поле nbt отсутствует в JSON");
                }
            }
            
            // Если не удалось получить готовый NBT, пытаемся построить из отдельных полей
            if (nbt == null) {
                nbt = new class_2487();
                boolean hasNbt = false;
                
                // CustomModelData
                if (o.has("CustomModelData")) {
                    nbt.method_10569("CustomModelData", o.get("CustomModelData").getAsInt());
                    hasNbt = true;
                }
                
                // Display (Name, Lore)
                if (o.has("display") && o.get("display").isJsonObject()) {
                    JsonObject display = o.get("display").getAsJsonObject();
                    class_2487 displayNbt = nbt.method_10562("display");
                    if (!nbt.method_10545("display")) { // getCompound отдаёт новый пустой, а не null
                        displayNbt = new class_2487();
                        nbt.method_10566("display", displayNbt);
                    }
                    
                    if (display.has("Name")) {
                        String nameJson = display.get("Name").getAsString();
                        displayNbt.method_10582("Name", nameJson);
                        hasNbt = true;
                    }
                    
                    if (display.has("Lore") && display.get("Lore").isJsonArray()) {
                        class_2499 loreList = new class_2499();
                        JsonArray loreArray = display.get("Lore").getAsJsonArray();
                        for (JsonElement e : loreArray) {
                            if (e.isJsonPrimitive()) {
                                loreList.add(class_2519.method_23256(e.getAsString()));
                            }
                        }
                        if (!loreList.isEmpty()) {
                            displayNbt.method_10566("Lore", loreList);
                            hasNbt = true;
                        }
                    }
                }
                
                // Unbreakable
                if (o.has("Unbreakable")) {
                    nbt.method_10556("Unbreakable", o.get("Unbreakable").getAsBoolean());
                    hasNbt = true;
                }
                
                // HideFlags
                if (o.has("HideFlags")) {
                    nbt.method_10569("HideFlags", o.get("HideFlags").getAsInt());
                    hasNbt = true;
                }
                
                // AttributeModifiers
                if (o.has("AttributeModifiers") && o.get("AttributeModifiers").isJsonArray()) {
                    class_2499 attrList = new class_2499();
                    JsonArray attrArray = o.get("AttributeModifiers").getAsJsonArray();
                    for (JsonElement e : attrArray) {
                        if (e.isJsonObject()) {
                            class_2487 attrNbt = new class_2487();
                            JsonObject attr = e.getAsJsonObject();
                            
                            if (attr.has("AttributeName")) {
                                attrNbt.method_10582("AttributeName", attr.get("AttributeName").getAsString());
                            }
                            if (attr.has("Name")) {
                                attrNbt.method_10582("Name", attr.get("Name").getAsString());
                            }
                            if (attr.has("Amount")) {
                                attrNbt.method_10549("Amount", attr.get("Amount").getAsDouble());
                            }
                            if (attr.has("Operation")) {
                            attrNbt.method_10569("Operation", attr.get("Operation").getAsInt());
                            }
                            if (attr.has("UUID")) {
                                if (attr.get("UUID").isJsonArray()) {
                                    JsonArray uuidArray = attr.get("UUID").getAsJsonArray();
                                    int[] uuid = new int[4];
                                    for (int i = 0; i < Math.min(4, uuidArray.size()); i++) {
                                        uuid[i] = uuidArray.get(i).getAsInt();
                                    }
                                    attrNbt.method_10539("UUID", uuid);
                                } else if (attr.get("UUID").isJsonPrimitive()) {
                                    attrNbt.method_10582("UUID", attr.get("UUID").getAsString());
                                }
                            }
                            if (attr.has("Slot")) {
                                attrNbt.method_10582("Slot", attr.get("Slot").getAsString());
                            }
                            
                            attrList.add(attrNbt);
                        }
                    }
                    if (!attrList.isEmpty()) {
                        nbt.method_10566("AttributeModifiers", attrList);
                        hasNbt = true;
                    }
                }
                
                // Enchantments
                if (o.has("Enchantments") && o.get("Enchantments").isJsonArray()) {
                    class_2499 enchantList = new class_2499();
                    JsonArray enchants = o.get("Enchantments").getAsJsonArray();
                    for (JsonElement e : enchants) {
                        if (e.isJsonObject()) {
                            JsonObject enchant = e.getAsJsonObject();
                            String id = enchant.has("id") ? enchant.get("id").getAsString() : "";
                            int lvl = enchant.has("lvl") ? enchant.get("lvl").getAsInt() : 0;
                            
                            if (!id.isEmpty()) {
                                try {
                                    class_2960 enchantId = class_2960.method_60654(id);
                                    class_1887 enchantment = resolveEnchantmentCompat(enchantId);
                                    if (enchantment != null) {
                                        class_2487 enchantNbt = new class_2487();
                                        enchantNbt.method_10582("id", id);
                                        enchantNbt.method_10575("lvl", (short) lvl);
                                        enchantList.add(enchantNbt);
                                    }
                                } catch (Throwable ignored) {}
                            }
                        }
                    }
                    if (!enchantList.isEmpty()) {
                        nbt.method_10566("Enchantments", enchantList);
                        hasNbt = true;
                    }
                }
                
                // Damage (для инструментов и брони)
                if (o.has("Damage")) {
                    nbt.method_10569("Damage", o.get("Damage").getAsInt());
                    hasNbt = true;
                }
                
                // RepairCost
                if (o.has("RepairCost")) {
                    nbt.method_10569("RepairCost", o.get("RepairCost").getAsInt());
                    hasNbt = true;
                }
                
                // LodestoneTracker
                if (o.has("LodestoneTracker") && o.get("LodestoneTracker").isJsonObject()) {
                    JsonObject lodestone = o.get("LodestoneTracker").getAsJsonObject();
                    class_2487 lodestoneNbt = new class_2487();
                    if (lodestone.has("target")) {
                        JsonObject target = lodestone.get("target").getAsJsonObject();
                        class_2487 targetNbt = new class_2487();
                        if (target.has("x")) targetNbt.method_10569("x", target.get("x").getAsInt());
                        if (target.has("y")) targetNbt.method_10569("y", target.get("y").getAsInt());
                        if (target.has("z")) targetNbt.method_10569("z", target.get("z").getAsInt());
                        if (target.has("dimension")) targetNbt.method_10582("dimension", target.get("dimension").getAsString());
                        lodestoneNbt.method_10566("target", targetNbt);
                    }
                    if (lodestone.has("tracked")) {
                        lodestoneNbt.method_10556("tracked", lodestone.get("tracked").getAsBoolean());
                    }
                    nbt.method_10566("LodestoneTracker", lodestoneNbt);
                    hasNbt = true;
                }
                
                // Если данных не набралось, NBT не применяем
                if (!hasNbt) {
                    nbt = null;
                }
            }
            
            // Применяем NBT к стеку
            if (nbt != null && !nbt.method_33133()) {
                if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                    System.out.println("[VlastConnect][DEBUG] Применяем NBT к стеку. NBT содержит: " + nbt.method_10541());
                    if (nbt.method_10545("Enchantments")) {
                        System.out.println("[VlastConnect][DEBUG] NBT содержит Enchantments: " + nbt.method_10554("Enchantments", 10));
                    }
                    if (nbt.method_10545("CustomModelData")) {
                        System.out.println("[VlastConnect][DEBUG] NBT содержит CustomModelData: " + nbt.method_10550("CustomModelData"));
                    }
                    if (nbt.method_10545("display")) {
                        System.out.println("[VlastConnect][DEBUG] NBT содержит display: " + nbt.method_10562("display"));
                    }
                }
                applyNbtToStack(stack, nbt);
                if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                    // Проверяем, что NBT действительно применился
                    try {
                        class_2487 appliedNbt = getStackNbt(stack);
                        if (appliedNbt != null) {
                            System.out.println("[VlastConnect][DEBUG] NBT после применения: " + appliedNbt.toString());
                            if (appliedNbt.method_10545("Enchantments")) {
                                System.out.println("[VlastConnect][DEBUG] Enchantments после применения: " + appliedNbt.method_10554("Enchantments", 10));
                            }
                        } else {
                            System.out.println("[VlastConnect][DEBUG] NBT после применения: null (возможно используется Data Components)");
                        }
                    } catch (Throwable t) {
                        System.out.println("[VlastConnect][DEBUG] Ошибка проверки примененного NBT: " + t.getMessage());
                    }
                }
            } else {
                if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                    System.out.println("[VlastConnect][DEBUG] NBT пуст или null, не применяем");
                }
            }
            
            return stack;
        } catch (Throwable t) {
            return null;
        }
    }
    
    private static class_2487 parseNbtFromJson(JsonObject json) {
        if (json == null) return null;
        class_2487 nbt = new class_2487();
        
        try {
            // Проверяем, есть ли поле со строкой в формате SNBT
            if (json.has("") && json.get("").isJsonPrimitive()) {
                String snbt = json.get("").getAsString();
                try {
                    return class_2522.method_10718(snbt);
                } catch (Throwable ignored) {}
            }
            
            // Рекурсивно парсим JSON в NBT
            parseJsonToNbt(json, nbt);
            return nbt;
        } catch (Throwable t) {
            return null;
        }
    }
    
    private static void parseJsonToNbt(JsonObject json, class_2487 nbt) {
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();
            
            if (value.isJsonPrimitive()) {
                JsonPrimitive prim = value.getAsJsonPrimitive();
                if (prim.isString()) {
                    nbt.method_10582(key, prim.getAsString());
                } else if (prim.isNumber()) {
                    Number num = prim.getAsNumber();
                    if (num instanceof Integer || num instanceof Long || prim.getAsString().matches("-?\\d+")) { // у Gson числа ленивые
                        nbt.method_10569(key, num.intValue());
                    } else {
                        nbt.method_10549(key, num.doubleValue());
                    }
                } else if (prim.isBoolean()) {
                    nbt.method_10556(key, prim.getAsBoolean());
                }
            } else if (value.isJsonObject()) {
                class_2487 compound = new class_2487();
                parseJsonToNbt(value.getAsJsonObject(), compound);
                nbt.method_10566(key, compound);
            } else if (value.isJsonArray()) {
                JsonArray arr = value.getAsJsonArray();
                if (!arr.isEmpty()) {
                    JsonElement first = arr.get(0);
                    if (first.isJsonObject()) {
                        // Массив объектов - создаем NbtList с NbtCompound
                        class_2499 list = new class_2499();
                        for (JsonElement el : arr) {
                            if (el.isJsonObject()) {
                                class_2487 compound = new class_2487();
                                parseJsonToNbt(el.getAsJsonObject(), compound);
                                list.add(compound);
                            }
                        }
                        nbt.method_10566(key, list);
                    } else if (first.isJsonPrimitive()) {
                        // Массив примитивов - создаем NbtList с соответствующими типами
                        class_2499 list = new class_2499();
                        for (JsonElement el : arr) {
                            if (el.isJsonPrimitive()) {
                                JsonPrimitive prim = el.getAsJsonPrimitive();
                                if (prim.isNumber()) {
                                    list.add(class_2497.method_23247(prim.getAsInt()));
                                } else if (prim.isString()) {
                                    list.add(class_2519.method_23256(prim.getAsString()));
                                }
                            }
                        }
                        nbt.method_10566(key, list);
                    }
                }
            }
        }
    }
    
    private static class_2561 parseTextFromJson(String json) {
        if (json == null || json.isEmpty()) return null;
        try {
            // Пытаемся парсить как JSON text component
            if (json.trim().startsWith("{")) {
                try {
                    JsonElement element = JsonParser.parseString(json);
                    if (element.isJsonObject()) {
                        JsonObject obj = element.getAsJsonObject();
                        if (obj.has("text")) {
                            return class_2561.method_43470(obj.get("text").getAsString());
                        }
                    }
                } catch (Throwable ignored) {}
            }
            // Если не JSON, используем как обычный текст
            // Убираем кавычки, если они есть
            String text = json;
            if (text.startsWith("\"") && text.endsWith("\"")) {
                text = text.substring(1, text.length() - 1);
            }
            return class_2561.method_43470(text);
        } catch (Throwable t) {
            return class_2561.method_43470(json);
        }
    }
    
    private static void applyNbtToStack(class_1799 stack, class_2487 nbt) {
        try {
            if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                System.out.println("[VlastConnect][DEBUG] applyNbtToStack вызван, NBT: " + nbt.toString());
            }
            // Пробуем Data Components
            try {
                Class<?> dct = class_9334.class; // DataComponentTypes под именами среды выполнения
                Object customDataType = class_9334.field_49628;
                if (customDataType != null) {
                    if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                        System.out.println("[VlastConnect][DEBUG] Используем Data Components API");
                    }
                    // Используем NbtComponent
                    class_9279 nbtComponent = class_9279.method_57456(nbt);
                    stack.method_57379(class_9334.field_49628, nbtComponent);
                    if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                        System.out.println("[VlastConnect][DEBUG] CUSTOM_DATA применен через Data Components");
                    }
                    
                    // Также пробуем напрямую устанавливать другие компоненты, если они есть в NBT
                    // CustomModelData
                    if (nbt.method_10545("CustomModelData")) {
                        try {
                            Object cmdType = class_9334.field_49637;
                            if (cmdType != null) {
                                int cmdValue = nbt.method_10550("CustomModelData");
                                if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                                    System.out.println("[VlastConnect][DEBUG] Применяем CustomModelData: " + cmdValue);
                                }
                                // CustomModelData задаём через CustomModelDataComponent
                                stack.method_57379(class_9334.field_49637, new class_9280(cmdValue));
                                if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                                    System.out.println("[VlastConnect][DEBUG] CustomModelData применен");
                                }
                            }
                        } catch (Throwable t) {
                            if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                                System.out.println("[VlastConnect][DEBUG] Ошибка применения CustomModelData: " + t.getMessage());
                            }
                        }
                    }
                    
                    // Display Name
                    if (nbt.method_10545("display")) {
                        class_2487 display = nbt.method_10562("display");
                        if (display.method_10545("Name")) {
                            try {
                                Object nameType = class_9334.field_49631;
                                if (nameType != null) {
                                    String nameJson = display.method_10558("Name");
                                    class_2561 nameText = parseTextFromJson(nameJson);
                                    if (nameText != null) {
                                        stack.method_57379(class_9334.field_49631, nameText);
                                    }
                                }
                            } catch (Throwable ignored) {}
                        }
                        
                        // Lore
                        if (display.method_10545("Lore")) {
                            try {
                                Object loreType = class_9334.field_49632;
                                if (loreType != null) {
                                    class_2499 loreList = display.method_10554("Lore", 8); // 8 = String tag type
                                    if (loreList != null && !loreList.isEmpty()) {
                                        List<class_2561> loreTexts = new java.util.ArrayList<>();
                                        for (int i = 0; i < loreList.size(); i++) {
                                            String loreJson = loreList.method_10608(i);
                                            class_2561 loreText = parseTextFromJson(loreJson);
                                            if (loreText != null) {
                                                loreTexts.add(loreText);
                                            }
                                        }
                                        if (!loreTexts.isEmpty()) {
                                            stack.method_57379(class_9334.field_49632, new class_9290(loreTexts));
                                        }
                                    }
                                }
                            } catch (Throwable ignored) {}
                        }
                    }
                    
                    // Damage
                    if (nbt.method_10545("Damage")) {
                        try {
                            Object damageType = class_9334.field_49629;
                            if (damageType != null) {
                                int damage = nbt.method_10550("Damage");
                                stack.method_57379(class_9334.field_49629, damage);
                            }
                        } catch (Throwable ignored) {}
                    }
                    
                    // Unbreakable
                    if (nbt.method_10545("Unbreakable") && nbt.method_10577("Unbreakable")) {
                        try {
                            Object unbreakableType = class_9334.field_49630;
                            if (unbreakableType != null) {
                                stack.method_57379(class_9334.field_49630, new class_9300(true));
                            }
                        } catch (Throwable ignored) {}
                    }
                    
                    // LodestoneTracker
                    if (nbt.method_10545("LodestoneTracker")) {
                        try {
                            Object lodestoneType = dct.getField("LODESTONE_TRACKER").get(null);
                            if (lodestoneType != null) {
                                class_2487 lodestoneNbt = nbt.method_10562("LodestoneTracker");
                                if (lodestoneNbt != null) {
                                    // Пытаемся создать LodestoneTrackerComponent из NBT
                                    Class<?> lodestoneComponentType = Class.forName("net.minecraft.component.type.LodestoneTrackerComponent");
                                    Object lodestoneComponent = lodestoneComponentType.getConstructor(class_2487.class)
                                        .newInstance(lodestoneNbt);
                                    stack.getClass().getMethod("set", lodestoneType.getClass(), Object.class)
                                        .invoke(stack, lodestoneType, lodestoneComponent);
                                }
                            }
                        } catch (Throwable ignored) {}
                    }
                    
                    // AttributeModifiers
                    if (nbt.method_10545("AttributeModifiers")) {
                        try {
                            Object attrModType = dct.getField("ATTRIBUTE_MODIFIERS").get(null);
                            if (attrModType != null) {
                                class_2499 attrList = nbt.method_10554("AttributeModifiers", 10); // 10 = compound tag type
                                if (attrList != null && !attrList.isEmpty()) {
                                    // Создаем модификаторы атрибутов
                                    List<class_1322> modifiers = 
                                        new java.util.ArrayList<>();
                                    
                                    for (int i = 0; i < attrList.size(); i++) {
                                        class_2487 attrNbt = attrList.method_10602(i);
                                        try {
                                            String attrName = attrNbt.method_10558("AttributeName");
                                            String name = attrNbt.method_10545("Name") ? attrNbt.method_10558("Name") : "";
                                            double amount = attrNbt.method_10574("Amount");
                                            int operation = attrNbt.method_10550("Operation");
                                            java.util.UUID uuid = null;
                                            if (attrNbt.method_10573("UUID", 11)) { // UUID as int array
                                                int[] uuidInts = attrNbt.method_10561("UUID");
                                                if (uuidInts.length == 4) {
                                                    uuid = new java.util.UUID(
                                                        ((long) uuidInts[0] << 32) | (uuidInts[1] & 0xFFFFFFFFL),
                                                        ((long) uuidInts[2] << 32) | (uuidInts[3] & 0xFFFFFFFFL)
                                                    );
                                                }
                                            } else if (attrNbt.method_10573("UUID", 8)) { // UUID as string
                                                uuid = java.util.UUID.fromString(attrNbt.method_10558("UUID"));
                                            }
                                            if (uuid == null) uuid = java.util.UUID.randomUUID();
                                            
                                            // Пытаемся создать идентификатор атрибута
                                            class_2960 attrId = class_2960.method_60654(attrName);
                                            // Ищем атрибут в реестре
                                            class_2378<class_1320> attrRegistry = 
                                                class_7923.field_41190;
                                            class_1320 attribute = 
                                                attrRegistry.method_10223(attrId);
                                            
                                            if (attribute != null) {
                                                // Пытаемся получить операцию
                                                class_1322.class_1323 op = null;
                                                try {
                                                    class_1322.class_1323[] ops =
                                                        class_1322.class_1323.values();
                                                    if (operation >= 0 && operation < ops.length) {
                                                        op = ops[operation];
                                                    }
                                                } catch (Throwable ignored) {}
                                                if (op == null) {
                                                    // Запасной вариант по номеру операции
                                                    switch (operation) {
                                                        case 0: op = class_1322.class_1323.field_6328; break;
                                                        case 1: op = class_1322.class_1323.field_6330; break;
                                                        case 2: op = class_1322.class_1323.field_6331; break;
                                                        default: op = class_1322.class_1323.field_6328;
                                                    }
                                                }
                                                
                                                // Создаем Identifier модификатора из UUID
                                                class_2960 modifierId = class_2960.method_60655("vlastconnect", 
                                                    "modifier_" + uuid.toString().replace("-", "_"));
                                                class_1322 modifier = 
                                                    new class_1322(
                                                        modifierId, amount, op);
                                                modifiers.add(modifier);
                                            }
                                        } catch (Throwable ignored) {}
                                    }
                                    
                                    if (!modifiers.isEmpty()) {
                                        // Пытаемся создать AttributeModifiersComponent
                                        Class<?> attrModComponentType = Class.forName("net.minecraft.component.type.AttributeModifiersComponent");
                                        Object attrModComponent = attrModComponentType.getConstructor(List.class)
                                            .newInstance(modifiers);
                                        stack.getClass().getMethod("set", attrModType.getClass(), Object.class)
                                            .invoke(stack, attrModType, attrModComponent);
                                    }
                                }
                            }
                        } catch (Throwable ignored) {}
                    }
                    
                    // Enchantments
                    if (nbt.method_10545("Enchantments")) {
                        if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                            System.out.println("[VlastConnect][DEBUG] Найдены Enchantments в NBT");
                        }
                        try {
                            Object enchantmentsType = class_9334.field_49633;
                            if (enchantmentsType != null) {
                                class_2499 enchantList = nbt.method_10554("Enchantments", 10); // 10 = compound tag type
                                if (enchantList != null && !enchantList.isEmpty()) {
                                    if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                                        System.out.println("[VlastConnect][DEBUG] Список зачарований содержит " + enchantList.size() + " элементов");
                                    }
                                    // Парсим Enchantments из NBT
                                    Map<class_1887, Integer> enchantMap = new java.util.HashMap<>();
                                    
                                    for (int i = 0; i < enchantList.size(); i++) {
                                        class_2487 enchantNbt = enchantList.method_10602(i);
                                        String id = enchantNbt.method_10558("id");
                                        int lvl = enchantNbt.method_10568("lvl");
                                        
                                        if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                                            System.out.println("[VlastConnect][DEBUG] Обрабатываем зачарование: " + id + "" + lvl);
                                        }
                                        
                                        try {
                                            class_2960 enchantId = class_2960.method_60654(id);
                                            class_1887 enchantment = resolveEnchantmentCompat(enchantId);
                                            if (enchantment != null) {
                                                enchantMap.put(enchantment, lvl);
                                                if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                                                    System.out.println("[VlastConnect][DEBUG] Зачарование " + id + " успешно разрешено и добавлено");
                                                }
                                            } else {
                                                if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                                                    System.out.println("[VlastConnect][DEBUG] Не удалось разрешить зачарование: " + id);
                                                }
                                            }
                                        } catch (Throwable t) {
                                            // Ошибка обработки
                                            if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                                                System.out.println("[VlastConnect][DEBUG] Ошибка обработки зачарования " + id + ": " + t.getMessage());
                                            }
                                        }
                                    }
                                    
                                    if (!enchantMap.isEmpty()) {
                                        if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                                            System.out.println("[VlastConnect][DEBUG] Применяем " + enchantMap.size() + " зачарований через Data Components");
                                        }
                                        // Зачарования добавляем записями реестра зачарований мира
                                        class_2378<class_1887> enchantmentRegistry = class_310.method_1551().field_1687.method_30349().method_30530(class_7924.field_41265);
                                        for (Map.Entry<class_1887, Integer> entry : enchantMap.entrySet()) {
                                            stack.method_7978(enchantmentRegistry.method_47983(entry.getKey()), entry.getValue());
                                        }
                                        if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                                            System.out.println("[VlastConnect][DEBUG] Зачарования применены через Data Components");
                                        }
                                        return; // Успешно применили
                                    } else {
                                        if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                                            System.out.println("[VlastConnect][DEBUG] Карта зачарований пуста, не применяем");
                                        }
                                    }
                                } else {
                                    if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                                        System.out.println("[VlastConnect][DEBUG] Список зачарований пуст или null");
                                    }
                                }
                            } else {
                                if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                                    System.out.println("[VlastConnect][DEBUG] ENCHANTMENTS component type не найден");
                                }
                            }
                        } catch (Throwable t) {
                            if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                                System.out.println("[VlastConnect][DEBUG] Ошибка применения зачарований через Data Components: " + t.getMessage());
                                t.printStackTrace();
                            }
                        }
                    } else {
                        if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                            System.out.println("[VlastConnect][DEBUG] Enchantments не найдены в NBT");
                        }
                    }
                    
                    return; // Успешно применили
                }
            } catch (Throwable ignored) {}
            // Старый NBT API через рефлексию
            if (hasMethod(stack, "", class_2487.class)) {
                invokeMethod(stack, "", nbt);
                return;
            }
            class_2487 root = new class_2487();
            if (hasMethod(stack, "writeNbt", class_2487.class)) {
                invokeMethod(stack, "writeNbt", root);
            }
            root.method_10566("tag", nbt);
            if (hasMethod(stack, "", class_2487.class)) {
                invokeMethod(stack, "", root);
            }
        } catch (Throwable ignored) {}
    }
    
    private static List<class_1799> parsePreviewData(String data) {
        List<class_1799> items = new java.util.ArrayList<>();
        
        if (data == null || data.isEmpty()) {
            return items;
        }
        
        boolean stackPreview = VlastconnectConfig.INSTANCE.backpackStackPreview;
        
        if (stackPreview) {
            // Суммируем одинаковые предметы
            Map<String, Integer> totalsById = new java.util.HashMap<>();
            String[] entries = data.split(",");
            
            for (String entry : entries) {
                String[] parts = entry.split("\\|");
                if (parts.length < 3) continue;
                
                try {
                    String itemId = parts[1];
                    int count = Integer.parseInt(parts[2]);
                    
                    totalsById.put(itemId, totalsById.getOrDefault(itemId, 0) + Math.max(1, count));
                } catch (Exception e) {
                    // Пропускаем некорректные записи
                }
            }
            
            // Создаем предметы из агрегированных данных
            for (Map.Entry<String, Integer> entry : totalsById.entrySet()) {
                try {
                    class_1792 item = resolveItemCompat(entry.getKey());
                    if (item != null) {
                        class_1799 itemStack = new class_1799(item, entry.getValue());
                        items.add(itemStack);
                    }
                } catch (Throwable ignored) {}
            }
        } else {
            // Обычный режим - парсим как есть
            String[] entries = data.split(",");
            
            for (String entry : entries) {
                String[] parts = entry.split("\\|");
                if (parts.length < 3) continue;
                
                try {
                    int slot = Integer.parseInt(parts[0]);
                    String itemId = parts[1];
                    int count = Integer.parseInt(parts[2]);
                    
                    if (slot < 0 || slot >= 54) continue;
                    
                    class_1792 item = resolveItemCompat(itemId);
                    if (item != null) {
                        class_1799 itemStack = new class_1799(item, Math.max(1, count));
                        items.add(itemStack);
                    }
                } catch (Throwable e) {
                    // Пропускаем некорректные записи
                }
            }
        }
        
        return items;
    }
    
    private static class_1887 resolveEnchantmentCompat(class_2960 enchantId) {
        if (enchantId == null) return null;
        try {
            // Динамический реестр мира (зачарования приходят с сервера, статического реестра у них нет)
            try {
                return class_310.method_1551().field_1687.method_30349().method_30530(class_7924.field_41265).method_10223(enchantId);
            } catch (Throwable ignored) {}
            // get
            try {
                Method getMethod = class_2378.class.getMethod("get", Object.class);
                Field enchantmentField = class_7923.class.getField("ENCHANTMENT");
                Object registry = enchantmentField.get(null);
                Object enchantment = getMethod.invoke(registry, enchantId);
                if (enchantment instanceof class_1887) return (class_1887) enchantment;
            } catch (Throwable ignored) {}
            // dynreg
            try {
                Field enchantmentField = class_7887.class.getField("ENCHANTMENT");
                Object registry = enchantmentField.get(null);
                if (registry instanceof class_2378) {
                    @SuppressWarnings("unchecked")
                    class_2378<class_1887> reg = (class_2378<class_1887>) registry;
                    return reg.method_10223(enchantId);
                }
            } catch (Throwable ignored) {}
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    private static class_1792 resolveItemCompat(String itemId) {
        if (itemId == null || itemId.isEmpty()) return null;
        Object identifier = null;
        // 1) Попытка напрямую fromString(String)
        try {
            identifier = class_2960.method_60654(itemId);
        } catch (Throwable ignored) {
            // 2) Попытка static method tryParse(String)
            try {
                Method tryParse = class_2960.class.getMethod("tryParse", String.class);
                identifier = tryParse.invoke(null, itemId);
                if (identifier == null) return null;
            } catch (Throwable ignored2) {
                // 3) Попытка конструктора (String, String)
                try {
                    int idx = itemId.indexOf(':');
                    String ns = idx > 0 ? itemId.substring(0, idx) : "minecraft";
                    String path = idx > 0 ? itemId.substring(idx + 1) : itemId;
                    identifier = class_2960.class.getConstructor(String.class, String.class)
                        .newInstance(ns, path);
                } catch (Throwable ignored3) {
                    return null;
                }
            }
        }
        // 4) Доступ к реестру минимально-инвазивно
        try {
            return class_7923.field_41178.method_10223((class_2960) identifier);
        } catch (Throwable t1) {
            try {
                // Попытка Optional<?> get(Identifier)
                Method getOrEmpty = class_2378.class.getMethod("getOrEmpty", Object.class);
                Object opt = getOrEmpty.invoke(class_7923.field_41178, identifier);
                if (opt instanceof Optional<?> o) {
                    Object val = o.orElse(null);
                    return val instanceof class_1792 ? (class_1792) val : null;
                }
            } catch (Throwable t2) {
                try {
                    Method get = class_2378.class.getMethod("get", Object.class);
                    Object val = get.invoke(class_7923.field_41178, identifier);
                    return val instanceof class_1792 ? (class_1792) val : null;
                } catch (Throwable e) {
                    return null;
                }
            }
        }
        return null;
    }
    
    private static class_2487 getStackNbt(class_1799 stack) {
        try {
            // Пытаемся получить NBT напрямую через рефлексию
            if (hasMethod(stack, "")) {
                Object res = invokeMethod(stack, "");
                if (res instanceof class_2487) {
                    class_2487 nbt = (class_2487) res;
                    if (nbt.method_10573("tag", 10)) return nbt.method_10562("tag");
                    return nbt;
                }
            }
            // Пытаемся через getOrCreateNbt()
            if (hasMethod(stack, "getOrCreateNbt")) {
                Object res = invokeMethod(stack, "getOrCreateNbt");
                if (res instanceof class_2487) {
                    class_2487 nbt = (class_2487) res;
                    if (nbt.method_10573("tag", 10)) return nbt.method_10562("tag");
                    return nbt;
                }
            }
            // Пытаемся через writeNbt(NbtCompound)
            class_2487 out = new class_2487();
            if (hasMethod(stack, "writeNbt", class_2487.class)) {
                invokeMethod(stack, "writeNbt", out);
                if (out.method_10573("tag", 10)) return out.method_10562("tag");
                return out;
            }
            // Попытка читать через компоненты (CUSTOM_DATA)
            try {
                class_9279 cd = stack.method_57824(class_9334.field_49628);
                if (cd == null) return null;
                class_2487 nbt = cd.method_57463();
                return nbt;
            } catch (Throwable ignored) {}
            return null;
        } catch (Throwable t) {
            return null;
        }
    }
    
    private static boolean hasMethod(Object obj, String methodName, Class<?>... parameterTypes) {
        try {
            obj.getClass().getMethod(methodName, parameterTypes);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }
    
    private static Object invokeMethod(Object obj, String methodName, Object... args) throws Exception {
        Method method = obj.getClass().getMethod(methodName, 
            java.util.Arrays.stream(args).map(Object::getClass).toArray(Class[]::new));
        method.setAccessible(true);
        return method.invoke(obj, args);
    }
}
