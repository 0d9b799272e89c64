/*
 * Replaces the result of the target class's texture() with a per-player custom texture when one
 * exists. At the start of each call it takes a UUID from ClientSkinManager's render-player holder,
 * or falls back to the local player's UUID, and looks up that UUID's texture. The custom texture
 * is returned only if its size is unknown or larger than 1 in both dimensions; otherwise the
 * original method runs as usual.
 */
package valdarel.vlastskin.mixin.client;

import valdarel.vlastskin.client.skin.ClientSkinManager;
import valdarel.vlastskin.client.util.TextureLoader;

import java.util.UUID;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8685;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_8685.class)
public abstract class SkinTexturesTextureMixin {

    @Inject(method = "texture()Lnet/minecraft/util/Identifier;", at = @At("HEAD"), cancellable = true)
    private void vlastskin$overrideBaseTexture(CallbackInfoReturnable<class_2960> cir) {
        try {
            UUID uuid = ClientSkinManager.CURRENT_RENDER_PLAYER.get();
            if (uuid == null) {
                // fallback to local player when no render player is set (only for the local player's own textures)
                var mc = class_310.method_1551();
                // The fallback applies only when this instance equals the local player's
                // method_52814() result, so other instances with no render player set keep their
                // original texture.
                if (mc == null || mc.field_1724 == null || !((Object) this).equals(mc.field_1724.method_52814())) return;
                uuid = mc.field_1724.method_5667();
            }
            if (uuid == null) return;
            class_2960 custom = ClientSkinManager.getSkinTexture(uuid);
            if (custom != null) {
                // Ensure texture is not a dummy 1x1 texture
                try {
                    int[] sz = TextureLoader.getTextureSize(custom);
                    if (sz != null && sz.length == 2) {
                        // Example: a 1x1 or 64x1 size returns early and keeps the original
                        // texture, while 64x64 falls through. A null size, or one without exactly
                        // two entries, also falls through, so the custom texture is used.
                        if (sz[0] <= 1 || sz[1] <= 1) return; // dummy texture
                    }
                } catch (Throwable ignored) {
                    return;
                }
                // Setting the return value on this cancellable HEAD injection ends the call with
                // the custom texture and skips the original body.
                cir.setReturnValue(custom);
            }
        } catch (Throwable t) {
            // Don't let any exception here break the renderer
            System.err.println("[VlastSkin Client] Ошибка в SkinTexturesTextureMixin: " + t.getMessage());
        }
    }
}
