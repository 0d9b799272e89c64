package valdarel.vlastconnect.client;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Отслеживает время последних запросов на получение содержимого рюкзаков.
 */
public final class BackpackRequestTracker {
    // Храним время последнего запроса для каждого рюкзака по unique tag
    private static final ConcurrentHashMap<String, Long> UNIQUE_TO_LAST_REQUEST_MS = new ConcurrentHashMap<>();
    
    private BackpackRequestTracker() {}
    
    /**
     * Отмечает, что был сделан запрос для рюкзака с указанным unique tag.
     * @param uniqueTag unique tag рюкзака
     */
    public static void setRequestTime(String uniqueTag) {
        // Null or empty tags are ignored throughout: set and clear do nothing, get returns null,
        // isAwaiting returns false.
        if (uniqueTag == null || uniqueTag.isEmpty()) return;
        // Overwrites any earlier time, so each new request restarts the 10 s window.
        UNIQUE_TO_LAST_REQUEST_MS.put(uniqueTag, System.currentTimeMillis());
    }
    
    /**
     * Возвращает время последнего запроса для рюкзака.
     * @param uniqueTag unique tag рюкзака
     * @return время в миллисекундах или null, если запроса не было
     */
    public static Long getLastRequestTime(String uniqueTag) {
        if (uniqueTag == null || uniqueTag.isEmpty()) return null;
        return UNIQUE_TO_LAST_REQUEST_MS.get(uniqueTag);
    }
    
    /**
     * Очищает время запроса для рюкзака.
     * @param uniqueTag unique tag рюкзака
     */
    public static void clear(String uniqueTag) {
        if (uniqueTag == null || uniqueTag.isEmpty()) return;
        UNIQUE_TO_LAST_REQUEST_MS.remove(uniqueTag);
    }
    
    /**
     * Проверяет, ожидается ли ответ для рюкзака.
     * @param uniqueTag unique tag рюкзака
     * @return true, если запрос был сделан недавно (менее 10 секунд назад)
     */
    public static boolean isAwaiting(String uniqueTag) {
        if (uniqueTag == null || uniqueTag.isEmpty()) return false;
        Long lastRequest = UNIQUE_TO_LAST_REQUEST_MS.get(uniqueTag);
        if (lastRequest == null) return false;
        // Считаем, что запрос ожидается, если он был сделан менее 10 секунд назад
        long timeout = 10000L; // 10 секунд
        long now = System.currentTimeMillis();
        // Strict comparison: requested at 1000 ms, now 10999 gives true, now 11000 gives false.
        // Entries never expire here; only clear removes them.
        return (now - lastRequest) < timeout;
    }
}
