/*
 * Registers a `/skin` command tree with `set <url>`, `reset` and `list`, open to any source
 * passing `method_9259(0)`. `set` wraps the remaining input in a `SkinData`, stores its JSON under
 * the player's `method_5667` value through `PluginIntegration`, then broadcasts the same JSON.
 * `reset` removes the stored entry and broadcasts an empty string instead. Both resolve the player
 * with `method_9207`, whose `CommandSyntaxException` they pass on to Brigadier.
 */
package valdarel.vlastskin.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import valdarel.vlastskin.network.SkinPacket;
import valdarel.vlastskin.skin.SkinData;
import valdarel.vlastskin.plugin.PluginIntegration;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_7157;

public class SkinCommand {
    public static void register(CommandDispatcher<class_2168> dispatcher, class_7157 registryAccess) {
        dispatcher.register(
            class_2170.method_9247("skin")
                .requires(source -> source.method_9259(0)) // Доступно для всех игроков
                .then(class_2170.method_9247("set")
                    .then(class_2170.method_9244("url", StringArgumentType.greedyString())
                        .executes(SkinCommand::setSkin)))
                .then(class_2170.method_9247("reset")
                    .executes(SkinCommand::resetSkin))
                .then(class_2170.method_9247("list")
                    .executes(SkinCommand::listSkins))
        );
    }

    private static int setSkin(CommandContext<class_2168> context) throws CommandSyntaxException {
        class_2168 source = context.getSource();
        class_3222 player = source.method_9207();
        String skinUrl = StringArgumentType.getString(context, "url");
        
        // Returning 0 makes the command report no success, and any non-empty text is accepted as
        // the URL.
        if (skinUrl.isEmpty()) {
            source.method_9213(class_2561.method_43471("vlastskin.command.skin.invalid_url"));
            return 0;
        }

        // Создаем данные скина
        SkinData skinData = new SkinData(skinUrl, "", "default");
        String skinJson = skinData.toJson();

        // Устанавливаем скин
        PluginIntegration.savePlayerSkin(player.method_5667(), skinJson);

        // Отправляем обновление всем игрокам
        SkinPacket.broadcastSkinUpdate(player, skinJson);

        source.method_9226(() -> class_2561.method_43471("vlastskin.command.skin.set_success"), false);
        return 1;
    }

    private static int resetSkin(CommandContext<class_2168> context) throws CommandSyntaxException {
        class_2168 source = context.getSource();
        class_3222 player = source.method_9207();

        // Удаляем скин
        PluginIntegration.removePlayerSkin(player.method_5667());

        // Отправляем обновление всем игрокам (пустой скин = сброс)
        SkinPacket.broadcastSkinUpdate(player, "");

        source.method_9226(() -> class_2561.method_43471("vlastskin.command.skin.reset_success"), false);
        return 1;
    }

    private static int listSkins(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();
        // Выводим только заголовок списка
        source.method_9226(() -> class_2561.method_43471("vlastskin.command.skin.list_title"), false);
        return 1;
    }
}
