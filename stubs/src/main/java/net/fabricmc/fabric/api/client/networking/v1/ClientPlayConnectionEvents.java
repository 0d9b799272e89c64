// Стенд-ин Fabric API: вход клиента в мир.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.class_310;
import net.minecraft.class_634;

public final class ClientPlayConnectionEvents {
    /**
     * Fabric API also has INIT and DISCONNECT.
     */
    public static final Event<Join> JOIN = Event.create(list -> (handler, sender, client) -> list.forEach(l -> l.onPlayReady(handler, sender, client)));

    public interface Join {
        void onPlayReady(class_634 handler, PacketSender sender, class_310 client);
    }
}
