/*
 * Wraps `renderFirstPersonItem` of `class_759` with three hooks that share `ClientSkinManager`
 * fields. At HEAD the player's UUID goes into `CURRENT_FIRST_PERSON_PLAYER`, which
 * `SkinTexturesModelMixin` reads to force the cached arm model during the call. At TAIL any cached
 * custom skin is bound to shader texture slot 0. At RETURN the stored UUID is removed so that it
 * does not outlive the call.
 */
package valdarel.vlastskin.mixin.client;

import com.mojang.blaze3d.systems.RenderSystem;

import valdarel.vlastskin.client.skin.ClientSkinManager;

import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_742;
import net.minecraft.class_759;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_759.class)
public abstract class FirstPersonSkinMixin {
    
    @Inject(method = "renderFirstPersonItem", at = @At("HEAD"))
    private void vlastskin$setContext(class_742 player, float tickDelta, float pitch,
                                       class_1268 hand, float swingProgress,
                                       class_1799 stack, float equippedProgress,
                                       class_4587 matrices, class_4597 vertexConsumers,
                                       int light, CallbackInfo ci) {
        // A null player skips storing the UUID, but the RETURN hook still clears the holder.
        if (player == null) return;
        ClientSkinManager.CURRENT_FIRST_PERSON_PLAYER.set(player.method_5667());
    }

    @Inject(method = "renderFirstPersonItem", at = @At("TAIL"))
    private void vlastskin$bindCustomTexture(class_742 player, float tickDelta, float pitch,
                                              class_1268 hand, float swingProgress,
                                              class_1799 stack, float equippedProgress,
                                              class_4587 matrices, class_4597 vertexConsumers,
                                              int light, CallbackInfo ci) {
        if (player == null) return;
        // This runs after the method body, so with a cached texture it replaces whatever the body
        // left bound in slot 0. With no cached texture the binding is left untouched.
        class_2960 custom = ClientSkinManager.getSkinTexture(player.method_5667());
        if (custom != null) {
            RenderSystem.setShaderTexture(0, custom);
        }
    }

    @Inject(method = "renderFirstPersonItem", at = @At("RETURN"))
    private void vlastskin$clearContext(class_742 player, float tickDelta, float pitch,
                                         class_1268 hand, float swingProgress,
                                         class_1799 stack, float equippedProgress,
                                         class_4587 matrices, class_4597 vertexConsumers,
                                         int light, CallbackInfo ci) {
        // This hook has no null check, so the holder is cleared on every return. Without it the
        // UUID would stay set and `SkinTexturesModelMixin` would keep overriding the model outside
        // this call.
        ClientSkinManager.CURRENT_FIRST_PERSON_PLAYER.remove();
    }
}
