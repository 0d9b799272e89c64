// Стенд-ин Fabric API: события жизненного цикла клиента.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;

public final class ClientLifecycleEvents {
    public static final Event<ClientStarted> CLIENT_STARTED = Event.create(list -> client -> list.forEach(l -> l.onClientStarted(client)));
    public static final Event<ClientStopping> CLIENT_STOPPING = Event.create(list -> client -> list.forEach(l -> l.onClientStopping(client)));

    public interface ClientStarted {
        void onClientStarted(class_310 client);
    }

    public interface ClientStopping {
        void onClientStopping(class_310 client);
    }
}
