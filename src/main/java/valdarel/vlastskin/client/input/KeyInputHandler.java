/*
 * Checks a key at the end of every client tick and, when `method_1436` on the skin-selection key
 * returns true, opens a new `GalleryPickerScreen` through the current `class_310` instance.
 * Nothing runs until `register` is called, and each call adds another tick listener.
 */
package valdarel.vlastskin.client.input;

import valdarel.vlastskin.client.VlastskinClient;
import valdarel.vlastskin.client.gui.GalleryPickerScreen;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyInputHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger("VlastSkin");

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (VlastskinClient.getSkinSelectionKey().method_1436()) {
                LOGGER.info("VlastSkin: F6 pressed, opening Gallery");
                openGallery();
            }
        });
    }

    private static void openGallery() {
        class_310 client = class_310.method_1551();
        // A fresh screen is built on every trigger, and both constructor arguments are passed as
        // null.
        client.method_1507(new GalleryPickerScreen(null, null));
    }
}
