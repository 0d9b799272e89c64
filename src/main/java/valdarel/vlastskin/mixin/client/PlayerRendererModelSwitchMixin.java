/*
 * Gives each `class_1007` renderer two extra `class_591` models, built from `field_27577` with
 * false and `field_27581` with true, and records the model it was constructed with. On entry to
 * `render`, `renderLeftArm` and `renderRightArm`, the player's UUID is stored in
 * `CURRENT_RENDER_PLAYER`. The renderer then installs the slim or default extra model when
 * `ClientSkinManager` has a cached skin, and its original model otherwise. Because one renderer
 * draws many players in turn and a swap is never undone afterwards, every entry makes a fresh
 * choice. Model reads and writes go through `LivingEntityRendererAccessor`.
 */
package valdarel.vlastskin.mixin.client;

import valdarel.vlastskin.client.skin.ClientSkinManager;

import net.minecraft.class_1007;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5602;
import net.minecraft.class_5617;
import net.minecraft.class_583;
import net.minecraft.class_591;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = class_1007.class, priority = 900)
public abstract class PlayerRendererModelSwitchMixin {

    /**
     * This field and the slim one are filled only by the constructor hook. If that hook fails they
     * stay null and all three render hooks do nothing.
     */
    private class_591<class_742> vlastskin$defaultModel;
    private class_591<class_742> vlastskin$slimModel;
    private class_583<?> vlastskin$originalModel; // модель, с которой рендерер создан

    @SuppressWarnings("all")
    private void vlastskin$setModel(class_1007 self, class_591<class_742> model) {
        try {
            // Поле модели живёт в LivingEntityRenderer под промежуточным именем: ставим его через аксессор
            ((LivingEntityRendererAccessor) self).vlastskin$setModelAccessor(model);
        } catch (Throwable ignored) {}
    }

    @SuppressWarnings("all")
    @Inject(method = "<init>", at = @At("TAIL"))
    private void vlastskin$initModels(class_5617.class_5618 ctx, boolean slim, CallbackInfo ci) {
        // One try covers all three assignments. If the first line throws, every field stays null.
        // If only the last throws, both extra models exist but the original stays null.
        try {
            vlastskin$defaultModel = new class_591<>(ctx.method_32167(class_5602.field_27577), false);
            vlastskin$slimModel = new class_591<>(ctx.method_32167(class_5602.field_27581), true);
            // This runs at TAIL, after the constructor body, so it captures whichever model the
            // constructor installed.
            vlastskin$originalModel = ((LivingEntityRendererAccessor) (Object) this).vlastskin$getModelAccessor();
        } catch (Throwable ignored) {}
    }

    @SuppressWarnings("all")
    @Inject(method = "render", at = @At("HEAD"))
    private void vlastskin$swapModelForRender(class_742 player, float yaw, float tickDelta,
                                               class_4587 matrices, class_4597 vertexConsumers,
                                               int light, CallbackInfo ci) {
        try {
            if (player == null) return;
            if (vlastskin$slimModel == null || vlastskin$defaultModel == null) return;
            
            // `CURRENT_RENDER_PLAYER` is set before the model choice and is read later by
            // `SkinTexturesCapeMixin`. Nothing in this class clears it.
            ClientSkinManager.CURRENT_RENDER_PLAYER.set(player.method_5667());
            
            // Если есть кеш - применяем модель из него, если нет - стандартную модель рендерера
            if (ClientSkinManager.hasCachedSkin(player.method_5667())) {
                boolean slim = ClientSkinManager.isSlim(player.method_5667());
                class_591<class_742> targetModel = slim ? vlastskin$slimModel : vlastskin$defaultModel;
                vlastskin$setModel((class_1007) (Object) this, targetModel);
            } else {
                // Если кеша нет - возвращаем стандартную модель Minecraft (её мог сменить предыдущий игрок)
                ((LivingEntityRendererAccessor) (Object) this).vlastskin$setModelAccessor(vlastskin$originalModel);
            }
        } catch (Throwable e) {
            // Only the message is printed to stderr. Rendering then continues with whatever model
            // was installed last.
            System.err.println("[VlastSkin Client] Ошибка в PlayerRendererModelSwitchMixin.render: " + e.getMessage());
        }
    }

    @SuppressWarnings("all")
    @Inject(method = "renderLeftArm", at = @At("HEAD"))
    private void vlastskin$swapModelForLeftArm(class_4587 matrices, class_4597 vertexConsumers,
                                                int light, class_742 player, CallbackInfo ci) {
        // This repeats the `render` hook's choice for this entry point, so the left arm is drawn
        // with the model for this player rather than whichever one the last call left installed.
        try {
            if (player == null) return;
            if (vlastskin$slimModel == null || vlastskin$defaultModel == null) return;
            
            ClientSkinManager.CURRENT_RENDER_PLAYER.set(player.method_5667());
            
            // Если есть кеш - применяем модель из него, если нет - стандартную модель рендерера
            if (ClientSkinManager.hasCachedSkin(player.method_5667())) {
                boolean slim = ClientSkinManager.isSlim(player.method_5667());
                class_591<class_742> targetModel = slim ? vlastskin$slimModel : vlastskin$defaultModel;
                vlastskin$setModel((class_1007) (Object) this, targetModel);
            } else {
                ((LivingEntityRendererAccessor) (Object) this).vlastskin$setModelAccessor(vlastskin$originalModel);
            }
        } catch (Throwable e) {
            System.err.println("[VlastSkin Client] Ошибка в PlayerRendererModelSwitchMixin.renderLeftArm: " + e.getMessage());
        }
    }

    @SuppressWarnings("all")
    @Inject(method = "renderRightArm", at = @At("HEAD"))
    private void vlastskin$swapModelForRightArm(class_4587 matrices, class_4597 vertexConsumers,
                                                int light, class_742 player, CallbackInfo ci) {
        // This is the same choice again for the right arm, with identical guards and fallback.
        try {
            if (player == null) return;
            if (vlastskin$slimModel == null || vlastskin$defaultModel == null) return;
            
            ClientSkinManager.CURRENT_RENDER_PLAYER.set(player.method_5667());
            
            // Если есть кеш - применяем модель из него, если нет - стандартную модель рендерера
            if (ClientSkinManager.hasCachedSkin(player.method_5667())) {
                boolean slim = ClientSkinManager.isSlim(player.method_5667());
                class_591<class_742> targetModel = slim ? vlastskin$slimModel : vlastskin$defaultModel;
                vlastskin$setModel((class_1007) (Object) this, targetModel);
            } else {
                ((LivingEntityRendererAccessor) (Object) this).vlastskin$setModelAccessor(vlastskin$originalModel);
            }
        } catch (Throwable e) {
            System.err.println("[VlastSkin Client] Ошибка в PlayerRendererModelSwitchMixin.renderRightArm: " + e.getMessage());
        }
    }
}
