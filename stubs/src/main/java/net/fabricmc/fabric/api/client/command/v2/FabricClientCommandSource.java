// Стенд-ин Fabric API: источник клиентской команды (ответы идут в чат игрока).
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.class_2561;
import net.minecraft.class_310;

public class FabricClientCommandSource {
    private final class_310 client;

    public FabricClientCommandSource(class_310 client) {
        this.client = client;
    }

    public void sendFeedback(class_2561 message) {
        client.addChatLine(message.getString());
    }

    public void sendError(class_2561 message) {
        // Shown as plain text, unlike Fabric API, which shows errors in red.
        client.addChatLine(message.getString());
    }

    public class_310 getClient() {
        return client;
    }
}
