// Стенд-ин Fabric API: события жизненного цикла сервера.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleEvents {
    /**
     * Fabric API also defines SERVER_STARTING, SERVER_STARTED and SERVER_STOPPING.
     */
    public static final Event<ServerStopped> SERVER_STOPPED = Event.create(list -> server -> list.forEach(l -> l.onServerStopped(server)));

    public interface ServerStopped {
        void onServerStopped(MinecraftServer server);
    }
}
