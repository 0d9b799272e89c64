/*
 * Keeps an in-memory history of chat entries in a static deque that holds at most 200 of them.
 * Received messages and local outgoing ones (sender "Я", stamped with the current time) both go
 * through push, which evicts the oldest entry when the deque is full. The public methods are
 * synchronized on the class, so an append never interleaves with the snapshot taken by
 * getLastMessages.
 */
package valdarel.vlastconnect.client;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

/**
 * Client-side message buffer.
 * Keeps simple in-memory history.
 */
public final class ChatClient {
    /**
     * Checked before each append: with 200 entries held, the next push removes one first, so the
     * size never exceeds 200.
     */
    private static final int MAX_BUFFER = 200;

    public static final class ChatEntry {
        private final String sender;
        private final String message;
        private final long timestamp;

        public ChatEntry(String sender, String message, long timestamp) {
            this.sender = sender;
            this.message = message;
            this.timestamp = timestamp;
        }

        public String sender() {
            return sender;
        }

        public String message() {
            return message;
        }

        public long timestamp() {
            return timestamp;
        }

        /**
         * SimpleDateFormat is not thread-safe, so a new instance is made per call. It formats in
         * the JVM default time zone, giving local hours and minutes.
         */
        public String formattedTime() {
            return new SimpleDateFormat("HH:mm", Locale.ROOT).format(new Date(timestamp));
        }
    }

    private static final Deque<ChatEntry> buffer = new ArrayDeque<>();

    private ChatClient() {
    }

    public static synchronized void onMessageReceived(String sender, String message, long timestamp) {
        push(new ChatEntry(sender, message, timestamp));
    }

    /**
     * Добавить локально исходящее сообщение (от «я»), чтобы видеть его в истории локально.
     */
    public static synchronized void onLocalMessageSent(String message) {
        push(new ChatEntry("Я", message, System.currentTimeMillis()));
    }

    /**
     * Not synchronized itself; both of its callers are synchronized methods, which keeps the size
     * check and the append atomic.
     */
    private static void push(ChatEntry entry) {
        if (buffer.size() >= MAX_BUFFER) {
            buffer.removeFirst();
        }
        buffer.addLast(entry);
    }

    /**
     * Copies the deque into a new list, so the caller gets a snapshot. When more than limit
     * entries exist, it returns a subList view of that copy holding the newest ones: 200 entries
     * with limit 50 yields copied indices 150 to 199. A limit of zero on a non-empty buffer yields
     * an empty list.
     */
    public static synchronized List<ChatEntry> getLastMessages(int limit) {
        List<ChatEntry> all = new ArrayList<>(buffer);
        if (all.size() <= limit) return all;
        return all.subList(all.size() - limit, all.size());
    }
}
