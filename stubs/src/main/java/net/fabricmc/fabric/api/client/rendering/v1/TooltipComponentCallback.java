// Стенд-ин Fabric API: превращение TooltipData в TooltipComponent (первый не-null ответ).
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_5632;
import net.minecraft.class_5684;

public interface TooltipComponentCallback {
    Event<TooltipComponentCallback> EVENT = Event.create(list -> data -> {
        for (TooltipComponentCallback callback : list) {
            class_5684 component = callback.getComponent(data);
            if (component != null) return component;
        }
        return null;
    });

    class_5684 getComponent(class_5632 data);
}
