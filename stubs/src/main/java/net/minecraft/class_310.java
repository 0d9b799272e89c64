// Стенд-ин Minecraft: MinecraftClient. Экраны, ввод окна, тики (20 в секунду), кадры, встроенный сервер и чат.
package net.minecraft;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.server.MinecraftServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import static org.lwjgl.glfw.GLFW.*;

public class class_310 implements Executor {
    private static class_310 instance;

    public final File field_1697;
    public final class_327 field_1772 = new class_327();
    public class_437 field_1755;
    public class_746 field_1724;
    private final class_1041 window;
    private final String username;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    /** Строки чата и тостов, показанные игроку. */
    public final List<String> chatLines = new CopyOnWriteArrayList<>();
    private MinecraftServer server;
    private class_634 networkHandler;
    private volatile boolean running = true;
    private boolean skipNextChar;
    private double mouseX;
    private double mouseY;
    private int heldButton = -1;

    public class_310(File runDirectory, String username) {
        instance = this;
        this.field_1697 = runDirectory;
        this.username = username;
        this.window = new class_1041(this);
    }

    public static class_310 method_1551() {
        return instance;
    }

    public String username() {
        return username;
    }

    public class_1041 method_22683() {
        return window;
    }

    public boolean method_1542() {
        return server != null;
    }

    public MinecraftServer method_1576() {
        return server;
    }

    public class_634 method_1562() {
        return networkHandler;
    }

    public void method_1592() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void method_1507(class_437 screen) {
        if (screen == null && field_1724 == null) screen = new class_442();
        if (field_1755 != null) field_1755.method_25432();
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, window.method_4486(), window.method_4502());
    }

    public void addChatLine(String line) {
        chatLines.add(line);
        System.out.println("[CHAT] " + line);
    }

    /** Одиночная игра: запуск встроенного сервера и вход в него. */
    public void startIntegratedServer() {
        server = new MinecraftServer();
        networkHandler = new class_634(this);
        networkHandler.setServerPlayer(server.join(username, networkHandler));
        field_1724 = new class_746(username);
        method_1507(null);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(networkHandler, null, this);
    }

    /** Выход из мира: игрок покидает сервер, встроенный сервер останавливается, открывается главное меню. */
    public void disconnect() {
        if (networkHandler == null) return;
        server.removePlayer(networkHandler.serverPlayer());
        server.stop();
        server = null;
        networkHandler = null;
        field_1724 = null;
        method_1507(null);
    }

    public void onDisconnected(class_2561 reason) {
        addChatLine("Disconnected: " + reason.getString());
        disconnect();
    }

    public void sendChat(String line) {
        if (networkHandler == null) return;
        if (line.startsWith("/")) networkHandler.method_45730(line.substring(1));
        else networkHandler.method_45729(line);
    }

    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        if (field_1755 != null) field_1755.method_25393();
        if (server != null) server.tick();
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    public BufferedImage render() {
        int scale = window.method_4495();
        BufferedImage frame = new BufferedImage(window.method_4480(), window.method_4507(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = frame.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.scale(scale, scale);
        class_332 context = new class_332(g);
        int mx = (int) (mouseX / scale), my = (int) (mouseY / scale);
        if (field_1724 != null) {
            context.method_25294(0, 0, window.method_4486(), window.method_4502(), 0xFF6B8FD6);
            context.method_25294(0, window.method_4502() / 2, window.method_4486(), window.method_4502(), 0xFF4F8A3A);
            int y = window.method_4502() - 40;
            for (int i = chatLines.size() - 1; i >= 0 && y > 0; i--, y -= 9) {
                context.method_25303(field_1772, chatLines.get(i), 2, y, 0xFFFFFF);
            }
        }
        if (field_1755 != null) field_1755.method_25394(context, mx, my, 0);
        g.dispose();
        window.present(frame);
        return frame;
    }

    public void run() {
        while (running && !window.shouldClose()) {
            long start = System.nanoTime();
            window.pollEvents();
            tick();
            render();
            long sleep = 50 - (System.nanoTime() - start) / 1_000_000;
            if (sleep > 0) {
                try {
                    Thread.sleep(sleep);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(this);
        disconnect();
        window.close();
    }

    public void onKey(int key, int scancode, int action, int mods) {
        if (action == GLFW_RELEASE) return;
        if (field_1755 != null) {
            field_1755.method_25404(key, scancode, mods);
        } else if (field_1724 != null) {
            if (key == GLFW_KEY_T || key == GLFW_KEY_SLASH) {
                skipNextChar = true;
                method_1507(new class_408(key == GLFW_KEY_SLASH ? "/" : ""));
            } else if (key == GLFW_KEY_ESCAPE) {
                disconnect();
            }
        }
    }

    public void onChar(int codepoint) {
        if (skipNextChar) {
            skipNextChar = false;
            return;
        }
        if (field_1755 != null) field_1755.method_25400((char) codepoint, 0);
    }

    public void onMouseButton(int button, int action) {
        if (field_1755 == null) return;
        double scale = window.method_4495();
        if (action == GLFW_PRESS) {
            heldButton = button;
            field_1755.method_25402(mouseX / scale, mouseY / scale, button);
        } else {
            heldButton = -1;
            field_1755.method_25406(mouseX / scale, mouseY / scale, button);
        }
    }

    public void onCursorPos(double x, double y) {
        double scale = window.method_4495();
        if (field_1755 != null && heldButton >= 0) {
            field_1755.method_25403(x / scale, y / scale, heldButton, (x - mouseX) / scale, (y - mouseY) / scale);
        }
        mouseX = x;
        mouseY = y;
    }

    public void onScroll(double horizontal, double vertical) {
        double scale = window.method_4495();
        if (field_1755 != null) field_1755.method_25401(mouseX / scale, mouseY / scale, horizontal, vertical);
    }
}
