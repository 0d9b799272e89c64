// Стенд-ин Minecraft: встроенный сервер. Тикает в потоке клиента; задачи execute() выполняются в начале тика.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3324;
import net.minecraft.class_634;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public class MinecraftServer implements Executor {
    private final class_3324 playerManager = new class_3324();
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private boolean running = true;
    private static MinecraftServer gameServer;
    private String host;
    private int port;
    private java.net.ServerSocket socket;

    public MinecraftServer() {
        // Commands are registered once, in the constructor, with an empty registry-access object
        // and the integrated environment.
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new net.minecraft.class_7157() {
        }, class_2170.class_5364.INTEGRATED);
        System.out.println("[Server] Встроенный сервер запущен");
    }

    /**
     * Стенд-ин игрового сервера Vlast для мультиплеера, в этом же процессе: клиент входит в него по адресу host:port,
     * а на этом порту он ещё и принимает простые TCP-подключения (их открывает и сразу закрывает), как пинг кода.
     */
    public static MinecraftServer startGameServer(String host, int port) {
        MinecraftServer server = new MinecraftServer();
        server.host = host;
        server.port = port;
        try {
            java.net.ServerSocket socket = server.socket = new java.net.ServerSocket(port, 50, java.net.InetAddress.getByName(host));
            Thread acceptor = new Thread(() -> {
                while (!socket.isClosed()) {
                    try {
                        socket.accept().close();
                    } catch (Exception ignored) {
                    }
                }
            }, "Game server stand-in " + host + ":" + port);
            acceptor.setDaemon(true);
            acceptor.start();
            System.out.println("[Server] Стенд-ин игрового сервера слушает " + host + ":" + port);
        } catch (Exception e) {
            System.err.println("[Server] Порт " + host + ":" + port + " не открыт: " + e.getMessage());
        }
        // The server is kept as the game server even when the port could not be opened.
        gameServer = server;
        return server;
    }

    public static MinecraftServer gameServer() {
        return gameServer;
    }

    public boolean answers(String host, int port) {
        return this.host != null && this.host.equals(host) && this.port == port;
    }

    /** Выдаёт стак в инвентарь игрока (как плагин сервера); у своего клиента он появляется в его инвентаре. */
    public void give(class_3222 player, net.minecraft.class_1799 stack) {
        player.method_31548().method_7394(stack);
        player.field_13987.syncInventory(stack);
    }

    public class_3324 method_3760() {
        return playerManager;
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        // Only END_SERVER_TICK fires; Fabric also fires START_SERVER_TICK before each tick.
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    /** Вход игрока: своего клиента (client не null) или LAN-гостя. */
    public class_3222 join(String name, class_634 client) {
        class_3222 player = new class_3222(this, name, client);
        playerManager.method_14571().add(player);
        System.out.println("[Server] " + name + " зашёл на сервер");
        // The packet sender is passed as null, unlike Fabric, which supplies a real sender to JOIN
        // listeners.
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.field_13987, null, this);
        return player;
    }

    public class_3222 addGuest(String name) {
        return join(name, null);
    }

    public void removePlayer(class_3222 player) {
        if (playerManager.method_14571().remove(player)) {
            System.out.println("[Server] " + player.method_5477().getString() + " вышел с сервера");
            ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.field_13987, this);
        }
    }

    /** Команда игрока (уровень прав 4, как у хозяина одиночного мира с читами); ошибки уходят ему в чат. */
    public void runCommand(class_3222 player, String command) {
        class_2168 source = new class_2168(player, 4);
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            // Only syntax errors are reported to the player; other exceptions propagate, unlike
            // Minecraft, which reports any command failure in chat.
            source.method_9213(class_2561.method_43470(e.getMessage()));
        }
    }

    public void stop() {
        if (!running) return;
        for (class_3222 player : playerManager.method_14571()) player.field_13987.method_52396(class_2561.method_43471("multiplayer.disconnect.server_shutdown"));
        running = false;
        if (gameServer == this) gameServer = null;
        try {
            if (socket != null) socket.close();
        } catch (java.io.IOException ignored) {
        }
        // Only SERVER_STOPPED fires here; Fabric fires SERVER_STOPPING first.
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
        System.out.println("[Server] Сервер остановлен");
    }
}
