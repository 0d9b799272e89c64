/*
 * Boots one shared client per process on first use, after filling a temporary directory that a
 * local HTTP server on port 25770 serves. That directory holds a profile for Steve, a session
 * profile with Base64 textures, skin and cape PNGs, an srv host map and a whitelist, and system
 * properties point the code at them. The other static helpers drive that client as a player would,
 * through cursor, mouse button, key and char events, frames and ticks. Most helpers use the static
 * client directly, so client() or a helper that calls it must run first; write, image, zip and
 * skin likewise need httpRoot, which client() sets.
 */
package valdarel;

import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.client.main.Main;
import org.lwjgl.glfw.GLFW;
import stubs.HttpStandIn;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.function.BooleanSupplier;

/**
 * Один запуск программы на все тесты (точки входа регистрируются один раз за процесс, как в игре),
 * с HTTP-стенд-ином вместо Mojang, Vlast API и Modrinth (127.0.0.1:25770): игрок Steve там есть, со скином и плащом.
 */
public final class Game {
    public static final String PLAYER = "Steve";
    /**
     * Opaque ARGB colors (alpha byte 0xFF): HEAD fills the face block and ARM the right-arm block
     * of the served skin, and CAPE fills the whole cape image.
     */
    public static final int HEAD = 0xFF3050C0, ARM = 0xFFC03030, CAPE = 0xFFA020A0;
    /**
     * Null until the first client() call finishes booting; it is assigned only after setup
     * succeeded, so a failed setup leaves it null.
     */
    private static class_310 client;
    public static Path gameDir;
    public static Path httpRoot;
    public static HttpStandIn http;

    /**
     * Synchronized so that parallel callers boot at most one client; every later call skips the
     * block and returns the same instance.
     */
    public static synchronized class_310 client() {
        if (client == null) {
            try {
                // The directory and the server come first: write, image and skin resolve paths
                // against httpRoot, and skin also reads http.baseUrl().
                httpRoot = Files.createTempDirectory("vlast-http");
                http = new HttpStandIn(httpRoot, 25770);
                skin("textures/steve.png", HEAD, ARM);
                image("textures/cape.png", 64, 32, CAPE);
                // The same 32-hex id links the name lookup under users/profiles/minecraft to the
                // session profile file named after it.
                String id = "0123456789abcdef0123456789abcdef";
                write("users/profiles/minecraft/" + PLAYER, "{\"id\":\"" + id + "\",\"name\":\"" + PLAYER + "\"}");
                // Both texture URLs point back at this server, so skin and cape downloads are also
                // served from httpRoot; this JSON becomes the Base64 value of the textures
                // property.
                String textures = "{\"textures\":{\"SKIN\":{\"url\":\"" + http.baseUrl() + "/textures/steve.png\"},\"CAPE\":{\"url\":\"" + http.baseUrl() + "/textures/cape.png\"}}}";
                write("session/minecraft/profile/" + id, "{\"id\":\"" + id + "\",\"properties\":[{\"name\":\"textures\",\"value\":\""
                        + Base64.getEncoder().encodeToString(textures.getBytes(StandardCharsets.UTF_8)) + "\"}]}");
                // Set before Main.boot, so they are already in place for anything read during
                // startup.
                System.setProperty("vlastskin.mojang", http.baseUrl());
                System.setProperty("vlastconnect.host", "127.0.0.1");
                System.setProperty("vlastconnect.modrinth", http.baseUrl());
                write("srv", "play.game.example 127.0.0.1:25446\nmc.game.example 127.0.0.1:25446\n");
                System.setProperty("stubs.srv", httpRoot.resolve("srv").toString());
                // The whitelist lists the offline UUID of PLAYER, the name the client boots with,
                // so the player starts out allowed.
                write("vlastconnect/whitelist", "[\"" + net.minecraft.class_1657.offlineUuid(PLAYER) + "\"]");
                gameDir = Files.createTempDirectory("vlast-game");
                // Starts with a GUI scale of 1, where clickAt's multiplication leaves GUI
                // coordinates unchanged.
                Files.writeString(gameDir.resolve("options.txt"), "guiScale:1\n");
                Files.createDirectories(gameDir.resolve("mods"));
                // mods gets one file named as version 0.9.0 of vlastconnect whose content is just
                // the text old, not a jar archive.
                Files.writeString(gameDir.resolve("mods/vlastconnect-0.9.0.jar"), "old");
            } catch (Exception e) {
                // Any setup exception becomes unchecked; Main.boot and the wait below sit outside
                // the try and propagate their own exceptions.
                throw new IllegalStateException(e);
            }
            client = Main.boot("--gameDir", gameDir.toString(), "--username", PLAYER);
            // Blocks until the gallery holds Steve with a texture starting with http, that is
            // until the lookups against the local server have finished. Both calls must return the
            // entry, and until fails after about 10 seconds.
            until(() -> valdarel.vlastskin.client.config.ConfigManager.getFromGallery(PLAYER) != null
                    && valdarel.vlastskin.client.config.ConfigManager.getFromGallery(PLAYER).getTexture().startsWith("http"));
        }
        return client;
    }

    /**
     * Creates parent directories first, so nested paths such as session/minecraft/profile/<id>
     * work; an existing file is overwritten.
     */
    public static void write(String path, String content) throws Exception {
        Files.createDirectories(httpRoot.resolve(path).getParent());
        Files.writeString(httpRoot.resolve(path), content);
    }

    public static void image(String path, int w, int h, int color) throws Exception {
        // Every pixel of the w by h image gets the same color before it is written as PNG under
        // httpRoot.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) img.setRGB(x, y, color);
        Files.createDirectories(httpRoot.resolve(path).getParent());
        ImageIO.write(img, "png", httpRoot.resolve(path).toFile());
    }

    /** Настоящий zip (pack.mcmeta и content) по пути в корне HTTP-стенд-ина. */
    public static void zip(String path, String content) throws Exception {
        Files.createDirectories(httpRoot.resolve(path).getParent());
        try (var out = new java.util.zip.ZipOutputStream(Files.newOutputStream(httpRoot.resolve(path)))) {
            out.putNextEntry(new java.util.zip.ZipEntry("pack.mcmeta"));
            // The only entry is pack.mcmeta, with pack_format 34 and content as its description;
            // content goes in without escaping, so it must not hold quotes or backslashes.
            out.write(("{\"pack\":{\"pack_format\":34,\"description\":\"" + content + "\"}}").getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
    }

    /** Скин 64x64: лицо (8,8) и правая рука (44,20) своими цветами, остальное прозрачно. */
    public static String skin(String path, int head, int arm) throws Exception {
        // Face: x 8..15, y 8..15 (an 8 by 8 block); right arm: x 44..47, y 20..31 (4 by 12). The
        // return value is the URL under which the server gives path, e.g.
        // baseUrl/textures/steve.png.
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        for (int x = 8; x < 16; x++) for (int y = 8; y < 16; y++) img.setRGB(x, y, head);
        for (int x = 44; x < 48; x++) for (int y = 20; y < 32; y++) img.setRGB(x, y, arm);
        Files.createDirectories(httpRoot.resolve(path).getParent());
        ImageIO.write(img, "png", httpRoot.resolve(path).toFile());
        return http.baseUrl() + "/" + path;
    }

    /**
     * Ticks back to back without sleeping, so background work gets no extra wall time; n of zero
     * or less does nothing.
     */
    public static void ticks(int n) {
        for (int i = 0; i < n; i++) client.tick();
    }

    /** Тики (с паузами для фоновых загрузок), пока условие не выполнится; не дольше 10 секунд. */
    public static void until(BooleanSupplier condition) {
        // Empty state text, so a timeout message carries no extra detail.
        until(condition, () -> "");
    }

    public static void until(BooleanSupplier condition, java.util.function.Supplier<String> state) {
        // 200 rounds with a 50 ms sleep give the 10 seconds, plus tick time. The condition is
        // tested before each tick, so one that is already true returns without ticking; state is
        // evaluated only to build the timeout message.
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) return;
            client.tick();
            try {
                // An interrupt during the sleep ends the wait with IllegalStateException.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("Условие не выполнилось за 10 секунд " + state.get());
    }

    /** Секунда игры: тики с паузами, чтобы фоновые загрузки при входе закончились, как у игрока. */
    public static void settle() {
        // end is fixed once; each round ticks and sleeps 50 ms, so about 20 ticks pass, well
        // inside until's 10-second limit.
        long end = System.currentTimeMillis() + 1000;
        until(() -> System.currentTimeMillis() >= end);
    }

    /** Клик левой кнопкой в точке GUI через ввод окна: курсор, кадр, нажатие, отпускание. */
    public static void clickAt(double x, double y) {
        // GUI coordinates are multiplied by the window's scale factor, e.g. GUI (100, 50) at scale
        // 2 becomes window (200, 100); a frame is rendered at the new cursor position before the
        // press and release.
        int scale = client.method_22683().method_4495();
        client.onCursorPos(x * scale, y * scale);
        client.render();
        client.onMouseButton(GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS);
        client.onMouseButton(GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_RELEASE);
    }

    /** Клик по видимому активному виджету с этой надписью (или, если такого нет, с надписью, начинающейся с label). */
    public static void click(String label) {
        // A frame first, so positions and visibility reflect the layout as it stands after
        // drawing.
        client.render();
        class_339 found = null;
        for (class_364 child : client.field_1755.method_25396()) {
            // Only class_339 children with field_22764 and field_22763 both true and a label
            // starting with label count. An exact match replaces an earlier prefix match;
            // otherwise the first match in child order stays. For label Game with children Game
            // Mode then Game, Game wins, and of two exact matches the first is kept.
            if (child instanceof class_339 w && w.field_22764 && w.field_22763 && w.method_25369().getString().startsWith(label)) {
                if (found == null || !found.method_25369().getString().equals(label) && w.method_25369().getString().equals(label)) found = w;
            }
        }
        if (found == null) throw new AssertionError("Нет кнопки " + label);
        // Dividing by 2.0 keeps half pixels, e.g. 21 gives 10.5; clickAt then scales the point to
        // window coordinates.
        clickAt(found.method_46426() + found.method_25368() / 2.0, found.method_46427() + found.method_25364() / 2.0);
    }

    /** n-е текстовое поле экрана: клик в него, стирание и ввод текста. */
    public static void fill(int n, String text) {
        // n counts only class_342 children, in child order; an n that is too large throws
        // IndexOutOfBoundsException.
        class_342 field = client.field_1755.method_25396().stream().filter(c -> c instanceof class_342).map(c -> (class_342) c).toList().get(n);
        clickAt(field.method_46426() + 2, field.method_46427() + 2);
        // After the click 2,2 inside the field, the text length is read once and one Backspace is
        // sent per character.
        for (int i = field.method_1882().length(); i > 0; i--) key(GLFW.GLFW_KEY_BACKSPACE);
        type(text);
    }

    public static void key(int key) {
        // Press and release arrive with no tick between them.
        client.onKey(key, 0, GLFW.GLFW_PRESS, 0);
        client.onKey(key, 0, GLFW.GLFW_RELEASE, 0);
    }

    public static void type(String text) {
        // One char event per code point, so characters outside the Basic Multilingual Plane arrive
        // whole rather than as two surrogate halves.
        text.codePoints().forEach(client::onChar);
    }

    /** T, строка, Enter, затем тики, чтобы сервер выполнил и ответил. */
    public static void chat(String line) {
        key(GLFW.GLFW_KEY_T);
        // A real T keypress yields both a key event and a char event, so the char t follows the
        // key.
        type("t");
        type(line);
        key(GLFW.GLFW_KEY_ENTER);
        // Two ticks with no sleep, for the server to run the line and answer.
        ticks(2);
    }

    public static void singleplayer() {
        client();
        // Enters a world only when field_1724 is null, so repeated calls keep the current world.
        if (client.field_1724 == null) {
            client.method_1507(null);
            click("Singleplayer");
        }
    }

    /** Мультиплеер: запись стенд-ин игрового сервера в servers.dat, экран «Сетевая игра», клик по ней. */
    public static void multiplayer() {
        titleScreen();
        net.minecraft.class_641 list = new net.minecraft.class_641(client);
        list.method_2981();
        boolean present = false;
        for (int i = 0; i < list.method_2984(); i++) present |= list.method_2982(i).field_3752.equals("Game");
        if (!present) {
            list.method_2988(new net.minecraft.class_642("Game", "127.0.0.1:25446", net.minecraft.class_642.class_8678.field_45611), false);
            list.method_2987();
        }
        click("Multiplayer");
        // Clicks the entry labelled Game, the one ensured above.
        click("Game");
    }

    public static void titleScreen() {
        client();
        // Inside a world, Escape follows method_1507(null); StartTest expects Escape there to
        // leave the world for the title screen.
        if (client.field_1724 != null) {
            client.method_1507(null);
            key(GLFW.GLFW_KEY_ESCAPE);
        }
        client.method_1507(null);
    }

    /** Текст, нарисованный в кадре (кадр рисуется заново). */
    public static String drawnText() {
        // frameText is refilled by this render, so the result holds only this frame's text, one
        // drawn string per line.
        client.render();
        return String.join("\n", client.frameText);
    }

    public static String lastChat() {
        // Throws IndexOutOfBoundsException when no chat line exists yet.
        return client.chatLines.get(client.chatLines.size() - 1);
    }
}
