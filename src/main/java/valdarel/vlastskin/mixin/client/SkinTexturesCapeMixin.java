/*
 * Overrides `capeTexture` on `class_8685` with a cached custom cape for the player currently being
 * rendered. The UUID comes from `CURRENT_RENDER_PLAYER`, which the renderer hooks set. When that
 * is empty, the code falls back to `field_1724`'s UUID, but only if this instance equals
 * `field_1724.method_52814()`. If no UUID is found, no cape is cached, or anything throws, the
 * original method runs unchanged.
 */
package valdarel.vlastskin.mixin.client;

import valdarel.vlastskin.client.skin.ClientSkinManager;

import java.util.UUID;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8685;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_8685.class)
public abstract class SkinTexturesCapeMixin {
    @Inject(method = "capeTexture()Lnet/minecraft/util/Identifier;", at = @At("HEAD"), cancellable = true)
    private void vlastskin$overrideCape(CallbackInfoReturnable<class_2960> cir) {
        try {
            UUID ctx = ClientSkinManager.CURRENT_RENDER_PLAYER.get();
            // Без игрока рендера — только собственные текстуры локального игрока
            UUID uuid = ctx != null ? ctx : (class_310.method_1551().field_1724 != null && ((Object) this).equals(class_310.method_1551().field_1724.method_52814()) ? class_310.method_1551().field_1724.method_5667() : null);
            if (uuid == null) return;
            class_2960 custom = ClientSkinManager.getCapeTexture(uuid);
            // `setReturnValue` on a cancellable HEAD injection skips the original body, so the
            // custom cape replaces the default entirely.
            if (custom != null) cir.setReturnValue(custom);
        } catch (Throwable ignored) {}
    }
}
