// Стенд-ин Fabric API: события тика сервера.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

public final class ServerTickEvents {
    /**
     * Fabric API also has START_SERVER_TICK.
     */
    public static final Event<EndTick> END_SERVER_TICK = Event.create(list -> server -> list.forEach(l -> l.onEndTick(server)));

    public interface EndTick {
        void onEndTick(MinecraftServer server);
    }
}
