// Стенд-ин Minecraft: ServerCommandSource (кто выполняет команду, его уровень прав и ответы ему).
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

public class class_2168 {
    private final class_3222 player;
    private final int permissionLevel;

    public class_2168(class_3222 player, int permissionLevel) {
        this.player = player;
        this.permissionLevel = permissionLevel;
    }

    public boolean method_9259(int level) {
        return permissionLevel >= level;
    }

    public class_3222 method_9207() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    /**
     * broadcastToOps is ignored, whereas vanilla also relays the message to other operators when
     * it is true.
     */
    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        send(feedback.get().getString());
    }

    public void method_9213(class_2561 message) {
        send(message.getString());
    }

    private void send(String line) {
        if (player != null) player.method_43496(class_2561.method_43470(line));
        else System.out.println("[Server] " + line);
    }
}
