package valdarel.vlastconnect.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1074;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Менеджер уведомлений VlastConnect Mod
 */
public class NotificationManager {

  private static final String FILE_NAME = "vlastconnect_notifications.json";
  private static final String HIDDEN_FILE_NAME = "vlastconnect_notifications_hidden.json";
  /**
   * The host can be overridden with the vlastconnect.host system property; the port and path are
   * fixed.
   */
  private static final String DEFAULT_ENDPOINT = "http://" + System.getProperty("vlastconnect.host", "203.0.113.10") + ":25770/vlastconnect/notifications";
  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
  /**
   * A copy-on-write list lets stream scans and copies read a stable snapshot while entries are
   * added.
   */
  private static final List<Notification> notifications = new CopyOnWriteArrayList<>();
  private static final Set<String> hiddenNotificationKeys = new HashSet<>(); // Ключи скрытых уведомлений
  private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm");

  // Rate-limit опроса сервера
  private static long lastServerCheckMs = 0;
  private static final long SERVER_CHECK_INTERVAL_MS = 10000; // 10 секунд

  static {
    // Both files are read once, on first use of this class; a missing file leaves the collection
    // empty.
    loadNotifications();
    loadHiddenNotifications();
  }

  /**
   * Colors are ARGB with full alpha in the top byte.
   */
  public enum NotificationType {
    INFO(0xFF2196F3),
    SUCCESS(0xFF4CAF50),
    WARNING(0xFFFF9800),
    ERROR(0xFFF44336),
    RESOURCEPACK(0xFF9C27B0),
    SERVER_STATUS(0xFF00BCD4),
    MOD_UPDATE(0xFF3F51B5),
    CONNECTION(0xFFFF5722),
    SECURITY(0xFFE91E63),
    SETTINGS(0xFF607D8B);

    public final int color;

    NotificationType(int color) {
      this.color = color;
    }
  }

  public static class Notification {

    public String id = UUID.randomUUID().toString();
    public String title; // Заголовок (может быть ключом)
    public String message; // Сообщение (может быть ключом)
    private transient String titleKey; // Ключ для локализации заголовка
    private transient String messageKey; // Ключ для локализации сообщения
    private transient Object[] messageArgs; // Аргументы для форматирования
    public long timestamp;
    public NotificationType type;
    // Поля для серверных уведомлений (для локализации)
    public String serverType; // type с сервера: server_status, say и т.д.
    public String serverMessage; // Оригинальное сообщение с сервера (может быть ключом)
    public boolean fromServer; // Флаг что это уведомление с сервера

    public Notification(String title, String message, NotificationType type) {
      // Для обычных уведомлений используем переданные строки напрямую
      this.title = title;
      this.message = message;
      this.titleKey = null;
      this.messageKey = null;
      this.messageArgs = null;
      this.timestamp = System.currentTimeMillis();
      this.type = type;
      this.fromServer = false;
    }

    public Notification(String serverType, String serverMessage, long timestamp) {
      // Для серверных уведомлений сохраняем оригинальные данные для локализации
      this.serverType = serverType;
      this.serverMessage = serverMessage;
      this.timestamp = timestamp;
      this.fromServer = true;

      // Определяем стиль уведомления и ключи перевода
      if ("server_status".equals(serverType)) {
        if ("server_started".equals(serverMessage)) {
          this.type = NotificationType.SERVER_STATUS;
          this.titleKey = "vlastconnect.notification.server.started.title";
          this.messageKey = "vlastconnect.notification.server.started.message";
          this.messageArgs = null;
        } else if ("server_stopped".equals(serverMessage)) {
          this.type = NotificationType.WARNING;
          this.titleKey = "vlastconnect.notification.server.stopped.title";
          this.messageKey = "vlastconnect.notification.server.stopped.message";
          this.messageArgs = null;
        } else {
          this.type = NotificationType.SERVER_STATUS;
          this.titleKey = "vlastconnect.notification.server.status.title";
          this.messageKey = "vlastconnect.notification.server.status.unknown";
          // An unrecognised status passes the raw server message as the format argument of the
          // "unknown" text.
          this.messageArgs = new Object[]{serverMessage};
        }
      } else if ("say".equals(serverType)) {
        // say - текстовое сообщение сервера, показываем как есть
        this.type = NotificationType.SERVER_STATUS;
        this.titleKey = "vlastconnect.notification.server.say.title";
        // A messageKey of null makes getMessage return the raw server text unchanged.
        this.messageKey = null; // Сообщение без локализации
        this.message = serverMessage;
        this.messageArgs = null;
      } else {
        // Неизвестный тип уведомления
        this.type = NotificationType.SERVER_STATUS;
        this.titleKey = "vlastconnect.notification.server.status.title";
        this.messageKey = "vlastconnect.notification.server.status.unknown";
        this.messageArgs = new Object[]{serverMessage};
      }
    }

    /**
     * Получить заголовок на текущем языке
     */
    public String getTitle() {
      if (titleKey != null) {
        String translated = safeTranslateStatic(titleKey);
        // Если перевод отличается от ключа, значит он найден - используем его
        if (!translated.equals(titleKey)) {
          // The translation is cached in the public title field, so a later save writes the
          // translated text.
          title = translated;
        } else {
          // Если перевод вернул ключ, используем сохраненный title или ключ
          if (title == null || title.equals(titleKey) || title.startsWith("vlastconnect.notification.")) {
            title = titleKey;
          }
        }
      }
      // A null title is shown as an empty string.
      return title != null ? title : "";
    }

    /**
     * Получить сообщение на текущем языке
     */
    public String getMessage() {
      if (messageKey != null) {
        String translated;
        if (messageArgs != null) {
          translated = safeTranslateStatic(messageKey, messageArgs);
        } else {
          translated = safeTranslateStatic(messageKey);
        }
        // Если перевод отличается от ключа, значит он найден - используем его
        if (!translated.equals(messageKey)) {
          message = translated;
        } else {
          // Если перевод вернул ключ, используем сохраненное message или ключ
          if (message == null || message.equals(messageKey) || message.startsWith("vlastconnect.notification.")) {
            message = messageKey;
          }
        }
      }
      return message != null ? message : "";
    }
    
    /**
     * Установить заголовок без локализации
     */
    public void setTitle(String title) {
      this.title = title;
      this.titleKey = null;
    }
    
    /**
     * Установить сообщение без локализации
     */
    public void setMessage(String message) {
      this.message = message;
      this.messageKey = null;
      this.messageArgs = null;
    }

    /**
     * Безопасная локализация с fallback для инстанс методов
     */
    private String safeTranslate(String key, Object... args) {
      return safeTranslateStatic(key, args);
    }

    /**
     * Получить ключ для скрытия уведомления
     * Для серверных уведомлений используем тип + сообщение + timestamp
     * Для обычных уведомлений используем id
     */
    public String getHideKey() {
      // Server notifications are keyed by type, message and timestamp rather than id, because each
      // poll builds a new Notification with a fresh random id. Only a content key lets the fetch
      // loop recognise an entry the user hid. Example: type "say", message "Hi", timestamp 1000
      // gives "say|Hi|1000".
      if (fromServer && serverType != null && serverMessage != null) {
        // Для серверных уведомлений используем комбинацию типа, сообщения и timestamp
        return serverType + "|" + serverMessage + "|" + timestamp;
      }
      // Для обычных уведомлений используем id
      return id;
    }

    public String getFormattedDate() {
      return DATE_FORMAT.format(new Date(timestamp));
    }

    public String getFormattedTime() {
      long now = System.currentTimeMillis();
      long diff = now - timestamp;

      // A negative diff, from a timestamp in the future, also counts as just now. Example: 90000
      // ms gives 1 minute ago, 7200000 ms gives 2 hours ago, and 86400000 ms or more switches to
      // the absolute date.
      if (diff < 60000) {
        return safeTranslate("vlastconnect.notification.time.just_now");
      }
      if (diff < 3600000) {
        long minutes = diff / 60000;
        return safeTranslate("vlastconnect.notification.time.minutes_ago", minutes);
      }
      if (diff < 86400000) {
        long hours = diff / 3600000;
        return safeTranslate("vlastconnect.notification.time.hours_ago", hours);
      }
      return DATE_FORMAT.format(new Date(timestamp));
    }
  }

  /**
   * Статический метод для безопасной локализации.
   * Сначала пробует class_2561, затем class_1074; если перевод не найден, возвращает ключ.
   */
  private static String safeTranslateStatic(String key, Object... args) {
    try {
      // Получаем клиент и проверяем его языковой менеджер
      class_310 client = class_310.method_1551();
      // Translation is attempted only when class_310.method_1551() and its method_1526() are
      // non-null. Any exception falls through to the class_1074 path and finally to the key.
      if (client != null && client.method_1526() != null) {
        class_2561 translated = class_2561.method_43469(key, args);
        String result = translated.getString();
        // Если результат отличается от ключа, значит перевод найден
        if (!result.equals(key)) {
          return result;
        }
      }
    } catch (Exception e) {
      // Переходим к запасному способу
    }
    
    // Fallback: class_1074 для загрузки из текущего языка
    try {
      class_310 client = class_310.method_1551();
      if (client != null && client.method_1526() != null) {
        String translated = class_1074.method_4662(key, args);
        // Если результат отличается от ключа, значит перевод найден
        if (!translated.equals(key)) {
          return translated;
        }
      }
    } catch (Exception e) {
      // Возвращаем ключ
    }
    
    // Последний fallback: возвращаем ключ
    return key;
  }

  public static void addNotification(String title, String message, NotificationType type) {
    Notification notification = new Notification(title, message, type);
    // Проверяем, не скрыто ли уведомление
    if (isHidden(notification.getHideKey())) {
      return; // Не добавляем скрытое уведомление
    }
    // Index 0 keeps the list newest-first without sorting.
    notifications.add(0, notification);
    saveNotifications();
  }

  public static void addNotification(String title, String message) {
    addNotification(title, message, NotificationType.INFO);
  }

  public static void removeNotification(String id) {
    // A missing id changes nothing but still rewrites the file.
    notifications.removeIf(n -> n.id.equals(id));
    saveNotifications();
  }

  /**
   * Скрыть уведомление по id
   */
  public static void hideNotification(String id) {
    // Находим уведомление
    Notification notification = notifications.stream()
        .filter(n -> n.id.equals(id))
        .findFirst()
        .orElse(null);
    
    // An unknown id is ignored. The hide key is persisted before the entry is removed and the list
    // is saved.
    if (notification != null) {
      String hideKey = notification.getHideKey();
      hiddenNotificationKeys.add(hideKey);
      saveHiddenNotifications();
      // Удаляем уведомление из списка
      removeNotification(id);
    }
  }

  /**
   * Проверить, скрыто ли уведомление
   */
  public static boolean isHidden(String hideKey) {
    return hiddenNotificationKeys.contains(hideKey);
  }

  public static void clearAll() {
    notifications.clear();
    saveNotifications();
  }

  public static List<Notification> getNotifications() {
    // Returns a copy, so callers cannot modify the stored list.
    return new ArrayList<>(notifications);
  }

  public static int getUnreadCount() {
    // Every stored notification counts, because there is no read flag.
    return notifications.size();
  }

  /**
   * Асинхронно запрашивает последние уведомления с удалённого сервера и
   * добавляет новые в локальное хранилище.
   */
  public static void fetchServerNotificationsAsync() {
    long now = System.currentTimeMillis();
    if (now - lastServerCheckMs < SERVER_CHECK_INTERVAL_MS) {
      return; // ещё рано опрашивать
    }
    // The time is recorded before the request starts, so a failed or slow request still blocks the
    // next attempt for 10 seconds.
    lastServerCheckMs = now;

    CompletableFuture.runAsync(() -> {
      try {
        // Получаем до 200 последних уведомлений с сервера
        List<ServerNotification> serverNotifications = fetchServerNotifications(DEFAULT_ENDPOINT, 200);
        if (serverNotifications == null || serverNotifications.isEmpty()) {
          return;
        }

        // Мерджим в локальный список (только если ещё не показывали)
        class_310 client = class_310.method_1551();
        if (client == null) {
          return; // клиент ещё не инициализирован — пропустим опрос
        }

        // The list is merged and saved inside client.execute, not on the async worker thread. If
        // class_310.method_1551() is null, the fetched data is simply dropped.
        client.execute(() -> {
          boolean hasNew = false;
          for (ServerNotification serverNotif : serverNotifications) {
            // Проверяем, не скрыто ли это уведомление
            String hideKey = serverNotif.type + "|" + serverNotif.message + "|" + serverNotif.timestamp;
            if (isHidden(hideKey)) {
              continue; // Пропускаем скрытое уведомление
            }
            // Проверяем, не добавляли ли мы уже это уведомление
            boolean exists = notifications.stream().anyMatch(n -> 
              n.fromServer && 
              n.serverType != null && n.serverType.equals(serverNotif.type) &&
              n.serverMessage != null && n.serverMessage.equals(serverNotif.message) &&
              n.timestamp == serverNotif.timestamp
            );
            
            if (!exists) {
              // Создаём новое уведомление с переводом
              Notification notification = new Notification(
                serverNotif.type,
                serverNotif.message,
                serverNotif.timestamp
              );
              notifications.add(0, notification);
              hasNew = true;
            }
          }
          
          if (hasNew) {
            // Сортируем по timestamp (новые сверху)
            notifications.sort((a, b) -> Long.compare(b.timestamp, a.timestamp));
            saveNotifications();
          }
        });
      } catch (Exception e) {
        // Ошибки опроса сервера выводим только в режиме отладки
        try {
          if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
            System.err.println("[VlastConnect] \u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u0438 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u0439 \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u0430: " + e.getMessage());
          }
        } catch (Exception ignored) {
        }
      }
    });
  }

  /**
   * Получает уведомления с сервера через HTTP GET
   */
  private static List<ServerNotification> fetchServerNotifications(String endpoint, int limit) {
    try {
      // The request never asks for more than 200 entries; a limit of 500 becomes "?limit=200".
      String urlStr = endpoint + "?limit=" + Math.min(limit, 200);
      URL url = new URL(urlStr);
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      conn.setRequestMethod("GET");
      conn.setConnectTimeout(5000); // 5 секунд таймаут
      conn.setReadTimeout(5000);
      
      int code = conn.getResponseCode();
      // Any status other than 200 is treated as "no notifications", not as an error.
      if (code != 200) {
        return List.of();
      }

      try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) {
          sb.append(line);
        }
        String json = sb.toString();
        Gson gson = new Gson();
        JsonArray arr = gson.fromJson(json, JsonArray.class);
        List<ServerNotification> out = new ArrayList<>();
        for (JsonElement el : arr) {
          // Array elements that are not objects are skipped. Missing type or message become "" and
          // a missing timestamp becomes the current time.
          if (!el.isJsonObject()) continue;
          JsonObject o = el.getAsJsonObject();
          String type = o.has("type") ? o.get("type").getAsString() : "";
          String message = o.has("message") ? o.get("message").getAsString() : "";
          long timestamp = o.has("timestamp") ? o.get("timestamp").getAsLong() : System.currentTimeMillis();
          out.add(new ServerNotification(type, message, timestamp));
        }
        return out;
      }
    } catch (Exception e) {
      // Ошибки запроса выводим только в режиме отладки
      try {
        if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
          System.err.println("[VlastConnect] \u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u0437\u0430\u043f\u0440\u043e\u0441\u0435 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u0439: " + e.getMessage());
        }
      } catch (Exception ignored) {
      }
      return List.of();
    }
  }

  /**
   * Внутренний класс для хранения данных с сервера
   */
  private static class ServerNotification {
    String type;
    String message;
    long timestamp;

    ServerNotification(String type, String message, long timestamp) {
      this.type = type;
      this.message = message;
      this.timestamp = timestamp;
    }
  }

  private static void saveNotifications() {
    try {
      Path configDir = FabricLoader.getInstance().getConfigDir();
      Path file = configDir.resolve(FILE_NAME);
      Files.createDirectories(configDir);
      // The whole file is rewritten on every save, with transient key fields omitted.
      try (Writer writer = new FileWriter(file.toFile())) {
        GSON.toJson(notifications, writer);
      }
    } catch (Exception e) {
      System.err.println(
        "[VlastConnect] \u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u0438 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u0439: " + e.getMessage()
      );
    }
  }

  private static void loadNotifications() {
    try {
      Path configDir = FabricLoader.getInstance().getConfigDir();
      Path file = configDir.resolve(FILE_NAME);
      if (!Files.exists(file)) {
        return;
      }
      try (Reader reader = new FileReader(file.toFile())) {
        List<Notification> loaded = GSON.fromJson(
          reader,
          new TypeToken<List<Notification>>() {}.getType()
        );
        // A null result, such as from an empty file, leaves the current list untouched.
        if (loaded != null) {
          notifications.clear();
          for (Notification n : loaded) {
            // Если это серверное уведомление, создаём новое уведомление для перевода
            if (n.fromServer && n.serverType != null && n.serverMessage != null) {
              // Создаём новое уведомление с правильным переводом
              Notification translated = new Notification(n.serverType, n.serverMessage, n.timestamp);
              // Сохраняем оригинальный ID
              translated.id = n.id;
              notifications.add(translated);
            } else {
              // Для обычных уведомлений просто добавляем как есть
              // Если title или message это ключи локализации, переводим их
              if (n.title != null && n.title.startsWith("vlastconnect.notification.")) {
                n.title = safeTranslateStatic(n.title);
              }
              if (n.message != null && n.message.startsWith("vlastconnect.notification.")) {
                n.message = safeTranslateStatic(n.message);
              }
              notifications.add(n);
            }
          }
          // Сортируем по дате (новые сверху)
          notifications.sort((a, b) -> Long.compare(b.timestamp, a.timestamp));
        }
      }
    } catch (Exception e) {
      System.err.println(
        "[VlastConnect] \u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0435 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u0439: " + e.getMessage()
      );
    }
  }

  private static void saveHiddenNotifications() {
    try {
      Path configDir = FabricLoader.getInstance().getConfigDir();
      Path file = configDir.resolve(HIDDEN_FILE_NAME);
      Files.createDirectories(configDir);
      try (Writer writer = new FileWriter(file.toFile())) {
        GSON.toJson(new ArrayList<>(hiddenNotificationKeys), writer);
      }
    } catch (Exception e) {
      System.err.println(
        "[VlastConnect] \u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u0438 \u0441\u043a\u0440\u044b\u0442\u044b\u0445 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u0439: " + e.getMessage()
      );
    }
  }

  private static void loadHiddenNotifications() {
    try {
      Path configDir = FabricLoader.getInstance().getConfigDir();
      Path file = configDir.resolve(HIDDEN_FILE_NAME);
      if (!Files.exists(file)) {
        return;
      }
      try (Reader reader = new FileReader(file.toFile())) {
        List<String> loaded = GSON.fromJson(
          reader,
          new TypeToken<List<String>>() {}.getType()
        );
        if (loaded != null) {
          // The stored keys replace the in-memory set rather than merging with it.
          hiddenNotificationKeys.clear();
          hiddenNotificationKeys.addAll(loaded);
        }
      }
    } catch (Exception e) {
      System.err.println(
        "[VlastConnect] \u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0435 \u0441\u043a\u0440\u044b\u0442\u044b\u0445 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u0439: " + e.getMessage()
      );
    }
  }
}
