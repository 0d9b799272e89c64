// Стенд-ин Fabric API: клиентские команды (дерево заполняется при входе в мир, чат пробует их первыми).
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import net.minecraft.class_2561;
import net.minecraft.class_310;

public final class ClientCommandManager {
    private static CommandDispatcher<FabricClientCommandSource> active;

    public static LiteralArgumentBuilder<FabricClientCommandSource> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<FabricClientCommandSource, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** Новое дерево клиентских команд при входе в мир. */
    public static void refresh() {
        active = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.invoker().register(active, null);
    }

    /** Выполняет команду на клиенте, если её корень клиентский; иначе false (команда уходит на сервер). */
    public static boolean execute(class_310 client, String command) {
        if (active == null) return false;
        String root = command.split(" ", 2)[0];
        boolean own = active.getRoot().getChildren().stream().map(CommandNode::getName).anyMatch(root::equals);
        if (!own) return false;
        FabricClientCommandSource source = new FabricClientCommandSource(client);
        try {
            active.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendError(class_2561.method_43470(e.getMessage()));
        }
        return true;
    }
}
