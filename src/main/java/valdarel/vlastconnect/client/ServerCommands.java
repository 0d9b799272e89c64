/*
 * Registers the client-side /vlastconnect command tree and sends each subcommand to ServerManager,
 * replying in chat with a fixed message. The bare command prints help, while addserver,
 * removeserver and ping call the matching ServerManager method. registerCommands only adds a
 * listener to ClientCommandRegistrationCallback, so the tree is built when that event fires, not
 * when the method is called.
 */
package valdarel.vlastconnect.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.minecraft.class_2561;

@Environment(EnvType.CLIENT)
public class ServerCommands {
    
    public static void registerCommands() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            dispatcher.register(
                ClientCommandManager.literal("vlastconnect")
                    .then(ClientCommandManager.literal("addserver")
                        .executes(context -> {
                            // addVlastServer returns before any ping finishes, so this message is
                            // sent at once, even when the player is not allowed or an entry
                            // already exists; the results go only to the console.
                            ServerManager.addVlastServer();
                            context.getSource().sendFeedback(
                                class_2561.method_43470("Проверяем серверы Vlast и добавляем лучший...")
                            );
                            // Returning 1 reports one success to Brigadier; none of these handlers
                            // reports failure.
                            return 1;
                        })
                    )
                    .then(ClientCommandManager.literal("removeserver")
                        .executes(context -> {
                            ServerManager.removeVlastServer();
                            context.getSource().sendFeedback(
                                class_2561.method_43470("Серверы Vlast удалены из списка серверов!")
                            );
                            return 1;
                        })
                    )
                    .then(ClientCommandManager.literal("ping")
                        .executes(context -> {
                            // The feedback comes first here because checkAllServersPing runs its
                            // pings on another thread and prints to the console.
                            context.getSource().sendFeedback(
                                class_2561.method_43470("Проверяем пинг всех серверов Vlast...")
                            );
                            ServerManager.checkAllServersPing();
                            return 1;
                        })
                    )
                    .executes(context -> {
                        // Runs when /vlastconnect is typed with no subcommand.
                        context.getSource().sendFeedback(
                            class_2561.method_43470("VlastConnect команды:\n" +
                            "/vlastconnect addserver - добавить лучший сервер\n" +
                            "/vlastconnect removeserver - удалить все серверы Vlast\n" +
                            "/vlastconnect ping - проверить пинг всех серверов")
                        );
                        return 1;
                    })
            );
        });
    }
}
