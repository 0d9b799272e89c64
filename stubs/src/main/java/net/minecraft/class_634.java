// Стенд-ин Minecraft: ClientPlayNetworkHandler; связь клиента с игроком на сервере.
package net.minecraft;

public class class_634 {
    private final class_310 client;
    private class_3222 serverPlayer;

    public class_634(class_310 client) {
        this.client = client;
    }

    public class_310 client() {
        return client;
    }

    public class_3222 serverPlayer() {
        return serverPlayer;
    }

    void setServerPlayer(class_3222 player) {
        this.serverPlayer = player;
    }

    /** Команда из чата (без "/"). */
    public void method_45730(String command) {
        serverPlayer.method_5682().execute(() -> serverPlayer.method_5682().runCommand(serverPlayer, command));
    }

    /** Сообщение в чат: сервер рассылает его всем. */
    public void method_45729(String message) {
        serverPlayer.method_5682().execute(() -> {
            class_2561 line = class_2561.method_43470("<" + serverPlayer.method_5477().getString() + "> " + message);
            serverPlayer.method_5682().method_3760().method_14571().forEach(p -> p.method_43496(line));
        });
    }
}
