package valdarel.vlastskin.mixin.client;

import valdarel.vlastskin.client.skin.ClientSkinManager;

import java.util.UUID;

import net.minecraft.class_8685;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_8685.class)
public abstract class SkinTexturesModelMixin {
    
    /**
     * Forces the slim or wide model only while FirstPersonSkinMixin has marked a first-person item
     * render.
     */
    @Inject(method = "model()Lnet/minecraft/client/util/SkinTextures$Model;", at = @At("HEAD"), cancellable = true)
    private void vlastskin$forceModelOnlyForFirstPerson(CallbackInfoReturnable<class_8685.class_7920> cir) {
        try {
            UUID ctx = ClientSkinManager.CURRENT_FIRST_PERSON_PLAYER.get();
            // Outside that render the context is null and the original model is returned.
            if (ctx == null) return;
            
            // Если скина нет в кеше - НЕ переопределяем вообще, оставляем стандартное поведение Minecraft
            if (!ClientSkinManager.hasCachedSkin(ctx)) {
                return;
            }
            
            // Скин есть в кеше - принудительно устанавливаем модель из кеша
            boolean slim = ClientSkinManager.isSlim(ctx);
            class_8685.class_7920 targetModel = slim ? class_8685.class_7920.field_41122 : class_8685.class_7920.field_41123;
            // Cancels the original method, so the model depends only on the cached slim flag.
            cir.setReturnValue(targetModel);
        } catch (Throwable e) {
            // При ошибке не переопределяем - пусть Minecraft использует свое поведение
            System.err.println("[VlastSkin Client] Ошибка в SkinTexturesModelMixin: " + e.getMessage());
        }
    }
}
