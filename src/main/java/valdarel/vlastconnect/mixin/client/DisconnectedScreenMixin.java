/*
 * Hooks the screen class class_419 so that each disconnect is also reported through the mod. The
 * constructor hook stores the reason given to that screen. The first init of the same instance
 * posts a toast and a NotificationManager entry built from that reason. The init hook relies on
 * running after the constructor hook; if the constructor hook left no reason, a translated default
 * message is used instead.
 */
package valdarel.vlastconnect.mixin.client;

import valdarel.vlastconnect.client.NotificationManager;
import valdarel.vlastconnect.client.VlastconnectConfig;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_370;
import net.minecraft.class_419;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_419.class)
public abstract class DisconnectedScreenMixin extends class_437 {
    /**
     * Stays null when the constructor hook returned early because no client was available.
     */
    private class_2561 vlastconnect$reason;
    private boolean vlastconnect$notified; // init повторяется при изменении размера окна

    protected DisconnectedScreenMixin(class_2561 title) {
        super(title);
    }

    /**
     * The handler's parameters mirror the target constructor's (parent, title, reason), so the
     * hook receives that constructor's arguments.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void vlastconnect$captureReasonInConstructor(class_437 parent, class_2561 title, class_2561 reason, CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        if (client == null) {
            if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                System.out.println("[VlastConnect] Отладка: MinecraftClient null в конструкторе DisconnectedScreen");
            }
            return;
        }
        // A null reason is replaced with fixed text, so after this hook completes normally the
        // field is never null.
        class_2561 disconnectReason = reason != null ? reason : class_2561.method_43470("Неизвестная причина отключения");
        this.vlastconnect$reason = disconnectReason;

        if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
            System.out.println("[VlastConnect] Отладка: Конструктор DisconnectedScreen - parent=" +
                    (parent != null ? parent.getClass().getSimpleName() : "null") +
                    ", title=" + (title != null ? title.getString() : "null") +
                    ", reason=" + (reason != null ? reason.getString() : "null"));
        }
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void vlastconnect$captureReasonInInit(CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        if (client == null) {
            if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
                System.out.println("[VlastConnect] Отладка: MinecraftClient null в init DisconnectedScreen");
            }
            return;
        }
        // The flag is kept per screen instance, so a new disconnect screen notifies again while
        // repeated init calls on the same one do nothing.
        if (this.vlastconnect$notified) return;
        this.vlastconnect$notified = true;
        class_2561 disconnectReason = this.vlastconnect$reason != null ? this.vlastconnect$reason :
                class_2561.method_43471("vlastconnect.notification.connection.disconnected.message");
        if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
            System.out.println("[VlastConnect] Отладка: DisconnectedScreen init - getTitle()=" + disconnectReason.getString());
        }
        // The toast uses the disconnect_title key as its heading and the reason as its body.
        class_370.method_27024(client.method_1566(), class_370.class_9037.field_47588,
                class_2561.method_43471("vlastconnect.toast.disconnect_title"), disconnectReason);

        // The reason is turned into a plain string and substituted as the argument of the message
        // key, so the notification stores only plain strings.
        String reasonText = disconnectReason != null ? disconnectReason.getString() :
                class_2561.method_43471("vlastconnect.notification.connection.disconnected.message").getString();
        NotificationManager.addNotification(
                class_2561.method_43471("vlastconnect.notification.connection.disconnected").getString(),
                class_2561.method_43469("vlastconnect.notification.connection.disconnected.message", reasonText).getString(),
                NotificationManager.NotificationType.CONNECTION
        );

        if (VlastconnectConfig.INSTANCE.enableDebugLogs) {
            System.out.println("[VlastConnect] Причина отключения: " + disconnectReason.getString());
        }
    }

}
