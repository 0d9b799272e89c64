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
    public class_638 field_1687;
    public final class_315 field_1690;
    private final class_1041 window;
    private final class_374 toastManager = new class_374();
    private final class_1076 languageManager = new class_1076();
    private final class_3283 resourcePackManager;
    private class_642 currentServerEntry;
    private boolean integrated;
    private final String username;
    private final class_320 session;
    private final Thread thread = Thread.currentThread();
    private final class_3300 resourceManager = new class_3300();
    private final class_1060 textureManager = new class_1060(resourceManager);
    private final class_5599 entityModels = new class_5599();
    private final class_898 entityRenderDispatcher = new class_898(new class_5617.class_5618(entityModels));
    private final class_759 heldItemRenderer = new class_759(entityRenderDispatcher);
    private final class_4599 bufferBuilders = new class_4599(this);
    private Graphics2D frameGraphics;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    /** Строки чата и тостов, показанные игроку. */
    public final List<String> chatLines = new CopyOnWriteArrayList<>();
    /** Строки текста, нарисованные в последнем кадре. */
    public final List<String> frameText = new CopyOnWriteArrayList<>();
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
        this.session = new class_320(username);
        this.field_1690 = new class_315(runDirectory);
        this.resourcePackManager = new class_3283(new File(runDirectory, "resourcepacks"));
        this.window = new class_1041(this);
    }

    public static class_310 method_1551() {
        return instance;
    }

    public String username() {
        return username;
    }

    public String method_1515() {
        return class_155.method_16673().method_48019();
    }

    public class_320 method_1548() {
        return session;
    }

    public class_1060 method_1531() {
        return textureManager;
    }

    public class_3300 method_1478() {
        return resourceManager;
    }

    public boolean method_18854() {
        return Thread.currentThread() == thread;
    }

    public class_4599 method_22940() {
        return bufferBuilders;
    }

    public class_898 method_1561() {
        return entityRenderDispatcher;
    }

    public class_5599 method_31974() {
        return entityModels;
    }

    public class_759 heldItemRenderer() {
        return heldItemRenderer;
    }

    /** Картинка кадра, в которую сейчас рисуют (null вне кадра). */
    public Graphics2D frameGraphics() {
        return frameGraphics;
    }

    public class_1041 method_22683() {
        return window;
    }

    public boolean method_1542() {
        return server != null && integrated;
    }

    public MinecraftServer method_1576() {
        return integrated ? server : null;
    }

    public class_642 method_1558() {
        return currentServerEntry;
    }

    public class_374 method_1566() {
        return toastManager;
    }

    public class_3283 method_1520() {
        return resourcePackManager;
    }

    public java.util.concurrent.CompletableFuture<Void> method_1521() {
        System.out.println("[Client] Перезагрузка ресурсов: " + resourcePackManager.method_14444().stream().map(class_3288::method_14463).toList());
        // Nothing is reloaded and the future is already complete, whereas Minecraft's future
        // completes only after the reload finishes.
        return java.util.concurrent.CompletableFuture.completedFuture(null);
    }

    public class_1076 method_1526() {
        return languageManager;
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
        // Every task is queued for the next tick, even when called on the client thread;
        // Minecraft's executor runs such a task at once when it is not already inside a queued
        // task.
        tasks.add(task);
    }

    public void method_1507(class_437 screen) {
        // A null screen becomes the main menu only when there is no player; Minecraft checks for a
        // world instead and shows the death screen to a dead player.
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
        join(new MinecraftServer(), true, null);
    }

    /**
     * Подключение к серверу из списка: адрес стенд-ин игрового сервера входит в него как в мультиплеер,
     * любой другой, как у настоящего клиента, заканчивается экраном отключения с причиной.
     */
    public void connect(class_437 parent, class_642 entry) {
        String address = entry.field_3761;
        String srv = address.indexOf(':') > 0 ? null : srvRecord(address);
        String target = srv != null ? srv : address;
        int colon = target.lastIndexOf(':');
        String host = colon > 0 ? target.substring(0, colon) : target;
        int port = colon > 0 ? Integer.parseInt(target.substring(colon + 1)) : 25565;
        MinecraftServer game = MinecraftServer.gameServer();
        if (game != null && game.answers(host, port)) {
            join(game, false, entry);
            return;
        }
        String reason;
        try (java.net.Socket socket = new java.net.Socket()) {
            socket.connect(new java.net.InetSocketAddress(host, port), 3000);
            reason = "Connection closed";
        } catch (Exception e) {
            reason = e instanceof java.net.UnknownHostException ? "Unknown host: " + host : e.getMessage();
        }
        System.out.println("[Client] Не удалось подключиться к " + address + ": " + reason);
        method_1507(new class_419(parent, class_2561.method_43471("connect.failed"), class_2561.method_43470(reason)));
    }

    /** Стенд-ин SRV-записи _minecraft._tcp.<name>: строка "<name> <host>:<port>" из файла в stubs.srv (DNS здесь нет). */
    private static String srvRecord(String name) {
        String file = System.getProperty("stubs.srv");
        if (file == null) return null;
        try {
            for (String line : java.nio.file.Files.readAllLines(java.nio.file.Path.of(file))) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length == 2 && parts[0].equalsIgnoreCase(name)) return parts[1];
            }
        } catch (java.io.IOException e) {
            System.err.println("[Client] Файл SRV-записей не прочитан: " + e.getMessage());
        }
        return null;
    }

    private void join(MinecraftServer target, boolean integrated, class_642 entry) {
        this.server = target;
        this.integrated = integrated;
        this.currentServerEntry = entry;
        networkHandler = new class_634(this);
        field_1724 = new class_746(username);
        field_1687 = new class_638();
        networkHandler.setServerPlayer(server.join(username, networkHandler));
        syncWorldPlayers();
        method_1507(null);
        net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.refresh();
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(networkHandler, null, this);
    }

    /** Выход из мира: игрок покидает сервер, встроенный сервер останавливается, открывается главное меню. */
    public void disconnect() {
        disconnect(null);
    }

    /** Выход с сервера с открытием экрана (null — главное меню). */
    public void disconnect(class_437 screen) {
        if (networkHandler == null) return;
        server.removePlayer(networkHandler.serverPlayer());
        if (integrated) server.stop();
        server = null;
        currentServerEntry = null;
        networkHandler = null;
        field_1724 = null;
        field_1687 = null;
        method_1507(screen);
    }

    /** Игроки мира клиента повторяют список игроков сервера (свой игрок и остальные). */
    private void syncWorldPlayers() {
        // The client world copies the server's player list on each call, while in Minecraft the
        // client learns of other players only through packets.
        if (field_1687 == null || server == null) return;
        java.util.List<class_742> players = field_1687.method_18456();
        java.util.Set<java.util.UUID> online = new java.util.HashSet<>();
        for (class_3222 p : server.method_3760().method_14571()) online.add(p.method_5667());
        players.removeIf(p -> !online.contains(p.method_5667()));
        for (class_3222 p : server.method_3760().method_14571()) {
            if (players.stream().noneMatch(e -> e.method_5667().equals(p.method_5667()))) {
                players.add(p.method_5667().equals(field_1724.method_5667()) ? field_1724 : new class_742(p.method_5477().getString()));
            }
        }
    }

    public void onDisconnected(class_2561 reason) {
        addChatLine("Disconnected: " + reason.getString());
        // Как в ванилле: экран отключения с причиной поверх списка серверов (или главного меню после одиночной игры)
        disconnect(new class_419(integrated ? new class_442() : new class_500(new class_442()), class_2561.method_43471("disconnect.lost"), reason));
    }

    public void sendChat(String line) {
        if (networkHandler == null) return;
        if (line.startsWith("/")) {
            if (!net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.execute(this, line.substring(1))) networkHandler.method_45730(line.substring(1));
        }
        else networkHandler.method_45729(line);
    }

    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        if (field_1755 != null) field_1755.method_25393();
        // The server ticks here on the client thread, whereas Minecraft's integrated server runs
        // on a thread of its own.
        if (server != null) server.tick();
        syncWorldPlayers();
        // This second pass runs tasks queued during the server tick within the same tick;
        // Minecraft drains its task queue once per frame.
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    public BufferedImage render() {
        int scale = window.method_4495();
        BufferedImage frame = new BufferedImage(window.method_4480(), window.method_4507(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = frame.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.scale(scale, scale);
        frameGraphics = g;
        frameText.clear();
        class_332 context = new class_332(g);
        int mx = (int) (mouseX / scale), my = (int) (mouseY / scale);
        if (field_1724 != null) {
            context.method_25294(0, 0, window.method_4486(), window.method_4502(), 0xFF6B8FD6);
            context.method_25294(0, window.method_4502() / 2, window.method_4486(), window.method_4502(), 0xFF4F8A3A);
            renderWorld(context);
            int y = window.method_4502() - 40;
            // Every stored chat line is drawn, newest lowest and 9 pixels apart, until y reaches
            // the top; Minecraft shows a limited number and hides lines a few seconds after they
            // arrive while chat is closed.
            for (int i = chatLines.size() - 1; i >= 0 && y > 0; i--, y -= 9) {
                context.method_25303(field_1772, chatLines.get(i), 2, y, 0xFFFFFF);
            }
        }
        if (field_1755 != null) field_1755.method_25394(context, mx, my, 0);
        if (!toastManager.toasts.isEmpty()) {
            // Only the newest toast is drawn, with no animation, while Minecraft can show several
            // stacked in the corner.
            class_370 toast = toastManager.toasts.get(toastManager.toasts.size() - 1);
            int w = window.method_4486();
            context.method_25294(w - 162, 2, w - 2, 28, 0xE0202020);
            context.method_51439(field_1772, toast.title(), w - 158, 6, 0xFFFF55, false);
            context.method_51439(field_1772, toast.description(), w - 158, 17, 0xFFFFFF, false);
        }
        frameGraphics = null;
        g.dispose();
        window.present(frame);
        return frame;
    }

    /** Мир: другие игроки плоскими фигурами через EntityRenderDispatcher, своя рука через HeldItemRenderer. */
    private void renderWorld(class_332 context) {
        class_4587 matrices = new class_4587();
        class_4597.class_4598 provider = bufferBuilders.method_23000();
        int x = 40;
        for (class_742 player : field_1687.method_18456()) {
            if (player == field_1724) continue;
            matrices.method_22903();
            matrices.method_46416(x, window.method_4502() * 0.75F, 0);
            matrices.method_22905(48, 48, 48);
            entityRenderDispatcher.method_3954(player, 0, 0, 0, 0, 1, matrices, provider, 0xF000F0);
            matrices.method_22909();
            context.method_27534(field_1772, player.method_5477(), x, (int) (window.method_4502() * 0.75F) - 84, 0xFFFFFF);
            x += 70;
        }
        matrices.method_22903();
        matrices.method_46416(window.method_4486() - 40, window.method_4502() - 60, 0);
        matrices.method_22905(64, 64, 64);
        heldItemRenderer.method_3228(field_1724, 1, 0, class_1268.field_5808, 0, class_1799.field_8037, 0, matrices, provider, 0xF000F0);
        matrices.method_22909();
        provider.method_22993();
    }

    public void run() {
        while (running && !window.shouldClose()) {
            long start = System.nanoTime();
            window.pollEvents();
            tick();
            render();
            // Each pass does one tick and one frame and is padded to 50 ms: a 12 ms pass sleeps 38
            // ms, but a 60 ms pass is not caught up, so ticks fall below 20 per second, unlike
            // Minecraft, which renders frames separately and runs extra ticks to catch up.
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
        if (action == GLFW_RELEASE) {
            window.heldKeys.remove(key);
            return;
        }
        window.heldKeys.add(key);
        if (field_1755 != null) {
            if (!field_1755.method_25404(key, scancode, mods)) class_304.onKeyPressed(key);
        } else if (field_1724 != null) {
            class_304.onKeyPressed(key);
            if (key == GLFW_KEY_T || key == GLFW_KEY_SLASH) {
                skipNextChar = true;
                method_1507(new class_408(key == GLFW_KEY_SLASH ? "/" : ""));
            } else if (key == GLFW_KEY_ESCAPE) {
                // Escape leaves the world here; in Minecraft it opens the pause menu.
                disconnect();
            } else if (key == GLFW_KEY_E) {
                method_1507(new class_490(field_1724));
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
