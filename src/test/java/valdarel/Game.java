package valdarel;

import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.client.main.Main;
import org.lwjgl.glfw.GLFW;

import java.nio.file.Files;
import java.nio.file.Path;

/** Один запуск программы на все тесты (точки входа регистрируются один раз за процесс, как в игре). */
public final class Game {
    public static final String PLAYER = "Steve";
    private static class_310 client;
    public static Path gameDir;

    public static synchronized class_310 client() {
        if (client == null) {
            try {
                gameDir = Files.createTempDirectory("vlast-game");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            client = Main.boot("--gameDir", gameDir.toString(), "--username", PLAYER);
        }
        return client;
    }

    public static void ticks(int n) {
        for (int i = 0; i < n; i++) client.tick();
    }

    /** Клик левой кнопкой по кнопке экрана с этой надписью через ввод окна, как его передаёт мышь. */
    public static void click(String label) {
        for (class_364 child : client.field_1755.method_25396()) {
            if (child instanceof class_339 w && w.method_25369().getString().equals(label)) {
                int scale = client.method_22683().method_4495();
                client.onCursorPos((w.method_46426() + w.method_25368() / 2.0) * scale, (w.method_46427() + w.method_25364() / 2.0) * scale);
                client.onMouseButton(GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS);
                client.onMouseButton(GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_RELEASE);
                return;
            }
        }
        throw new AssertionError("Нет кнопки " + label);
    }

    public static void key(int key) {
        client.onKey(key, 0, GLFW.GLFW_PRESS, 0);
        client.onKey(key, 0, GLFW.GLFW_RELEASE, 0);
    }

    public static void type(String text) {
        text.codePoints().forEach(client::onChar);
    }

    /** T, строка, Enter, затем тики, чтобы сервер выполнил и ответил. */
    public static void chat(String line) {
        key(GLFW.GLFW_KEY_T);
        type("t");
        type(line);
        key(GLFW.GLFW_KEY_ENTER);
        ticks(2);
    }

    public static void singleplayer() {
        client();
        if (client.field_1724 == null) click("Singleplayer");
    }

    public static String lastChat() {
        return client.chatLines.get(client.chatLines.size() - 1);
    }
}
