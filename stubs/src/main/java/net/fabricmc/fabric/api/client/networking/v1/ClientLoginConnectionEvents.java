// Стенд-ин Fabric API: отключение на этапе входа (у стенд-ина входа нет — событие не наступает).
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;
import net.minecraft.class_635;

public final class ClientLoginConnectionEvents {
    public static final Event<Disconnect> DISCONNECT = Event.create(list -> (handler, client) -> list.forEach(l -> l.onLoginDisconnect(handler, client)));

    public interface Disconnect {
        void onLoginDisconnect(class_635 handler, class_310 client);
    }
}
