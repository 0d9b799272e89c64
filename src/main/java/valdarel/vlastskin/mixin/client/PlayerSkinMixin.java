package valdarel.vlastskin.mixin.client;

import valdarel.vlastskin.client.skin.ClientSkinManager;
import valdarel.vlastskin.client.util.TextureLoader;

import java.util.UUID;

import net.minecraft.class_1007;
import net.minecraft.class_1044;
import net.minecraft.class_1060;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces a player's skin texture with a preview or cached custom one. When no override applies,
 * the original result is kept.
 */
@Mixin(class_1007.class)
public abstract class PlayerSkinMixin {
    
    @Inject(method = "getTexture(Lnet/minecraft/client/network/AbstractClientPlayerEntity;)Lnet/minecraft/util/Identifier;",
            at = @At("HEAD"))
    private void vlastskin$setPlayerContext(class_742 player, CallbackInfoReturnable<class_2960> cir) {
        if (player != null) {
            // Set so the cape override can resolve this player during getTexture. It is not
            // cleared afterwards.
            ClientSkinManager.CURRENT_RENDER_PLAYER.set(player.method_5667());
        }
    }
    
    @Inject(method = "getTexture(Lnet/minecraft/client/network/AbstractClientPlayerEntity;)Lnet/minecraft/util/Identifier;", 
            at = @At("RETURN"), cancellable = true)
    private void vlastskin$overridePlayerTexture(class_742 player, CallbackInfoReturnable<class_2960> cir) {
        try {
            if (player == null) return;
            
            UUID previewUuid = ClientSkinManager.CURRENT_PREVIEW_PLAYER.get();
            class_2960 previewTex = ClientSkinManager.PREVIEW_TEXTURE.get();
            // The preview wins only if the UUID matches, a texture is present and
            // IN_PREVIEW_RENDER is TRUE. A null flag counts as false.
            if (previewUuid != null && previewTex != null && previewUuid.equals(player.method_5667()) && Boolean.TRUE.equals(ClientSkinManager.IN_PREVIEW_RENDER.get())) {
                cir.setReturnValue(previewTex);
                return;
            }
            class_2960 custom = ClientSkinManager.getSkinTexture(player.method_5667());
            if (custom != null) {
                // Валидируем текстуру ПЕРЕД её использованием
                try {
                    // Проверяем через TextureLoader - если размер 1x1 или меньше, считаем текстуру невалидной
                    int[] sz = TextureLoader.getTextureSize(custom);
                    // A null or malformed size array skips this check. Only a known width or
                    // height of 1 or less rejects the texture: {64, 1} is rejected, {64, 64}
                    // passes.
                    if (sz != null && sz.length == 2 && (sz[0] <= 1 || sz[1] <= 1)) {
                        // Текстура битая - убираем её из кеша
                        ClientSkinManager.removeSkinTexture(player.method_5667());
                        // НЕ заменяем дефолтным скином - просто пропускаем, оставляя оригинальный скин Minecraft
                        return;
                    }
                    
                    // Дополнительная проверка - пытаемся получить текстуру через TextureManager
                    try {
                        // Second check: method_4619 must return a texture. A null result or any
                        // throwable rejects it.
                        class_1060 textureManager = class_310.method_1551().method_1531();
                        class_1044 texture = textureManager.method_4619(custom);
                        if (texture == null) {
                            // Текстура не может быть получена - убираем её из кеша
                            ClientSkinManager.removeSkinTexture(player.method_5667());
                            // НЕ заменяем дефолтным скином - пропускаем
                            return;
                        }
                    } catch (Throwable e2) {
                        // Не удалось получить текстуру - убираем её из кеша
                        ClientSkinManager.removeSkinTexture(player.method_5667());
                        // НЕ заменяем дефолтным скином - пропускаем
                        return;
                    }
                } catch (Throwable e) {
                    // Если валидация не удалась - убираем текстуру из кеша
                    ClientSkinManager.removeSkinTexture(player.method_5667());
                    // НЕ заменяем дефолтным скином - пропускаем
                    return;
                }
                // Reached only after both checks pass.
                cir.setReturnValue(custom);
            }
            // Иначе не задаём обратно — Minecraft вернёт оригинальный скин
        } catch (Throwable e) {
            // Защита от крашей не задаём custom, пусть Minecraft покажет свой скин
            System.err.println("[VlastSkin Client] Ошибка в PlayerSkinMixin: " + e.getMessage());
        }
    }
}
