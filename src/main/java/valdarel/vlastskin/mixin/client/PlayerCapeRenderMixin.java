/*
 * After the player renderer's render method finishes (a Mixin injection at TAIL), this draws an
 * extra cape texture for the player, found by passing the player's method_5667 value to
 * ClientSkinManager. It returns early when the player, the texture, a usable texture size or the
 * model from LivingEntityRendererAccessor is missing. It then reads a field named "cloak" on the
 * model by reflection and, if that yields no class_630, a field named "cape". It renders the first
 * class_630 found with the cape texture, and every exception is swallowed.
 */
package valdarel.vlastskin.mixin.client;

import valdarel.vlastskin.client.skin.ClientSkinManager;
import valdarel.vlastskin.client.util.TextureLoader;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1007;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_742;
import net.minecraft.class_7833;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_1007.class)
public abstract class PlayerCapeRenderMixin {

    /**
     * Dopełnienie rysowania własnego capu po renderze modelu gracza.
     */
    @Inject(
            method = "render(Lnet/minecraft/client/network/AbstractClientPlayerEntity;FFLnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/VertexConsumerProvider;I)V",
            at = @At("TAIL")
    )
    private void vlastskin$renderCustomCape(
            class_742 player,
            float limbAngle,
            float limbDistance,
            class_4587 matrices,
            class_4597 provider,
            int light,
            CallbackInfo ci
    ) {
        // The outer catch of Throwable keeps any failure here from propagating into the renderer's
        // own render call.
        try {
            if (player == null) {
                return;
            }

            class_2960 capeTexture = ClientSkinManager.getCapeTexture(player.method_5667());
            if (capeTexture == null) {
                return;
            }

            int[] textureSize = TextureLoader.getTextureSize(capeTexture);
            // Size must be an array of exactly two entries, both above 1: {64, 32} passes, while
            // null, {1, 32} or a three-entry array stop here.
            if (textureSize == null || textureSize.length != 2 || textureSize[0] <= 1 || textureSize[1] <= 1) {
                return;
            }

            // Casting through Object is needed because the mixin class is not statically a
            // class_1007, though at runtime this is the target renderer instance.
            class_1007 renderer = (class_1007) (Object) this;
            class_591<class_742> model =
                    (class_591<class_742>) ((LivingEntityRendererAccessor) renderer).vlastskin$getModelAccessor();

            if (model == null) {
                return;
            }

            // Próba metody klasycznej: model.cloak
            try {
                // getDeclaredField sees only fields declared on the model's runtime class, not
                // inherited ones; a missing field throws, is caught below, and the "cape" attempt
                // runs next.
                java.lang.reflect.Field cloakField = model.getClass().getDeclaredField("cloak");
                cloakField.setAccessible(true);
                Object cloakObj = cloakField.get(model);

                if (cloakObj instanceof class_630 cloak) {
                    // The part is prepared from the model's field_3391 and forced to field_3665 =
                    // true before drawing.
                    cloak.method_17138(model.field_3391);
                    cloak.field_3665 = true;

                    // Transforms applied after method_22903 (a translation, then rotations of 180
                    // and -12 degrees) affect only this cape draw.
                    matrices.method_22903();
                    matrices.method_46416(0.0F, 0.0F, 0.125F);
                    matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0F));
                    matrices.method_22907(class_7833.field_40714.rotationDegrees(-12.0F));

                    // The draw has its own catch so that method_22909 below still runs after
                    // method_22903, even when drawing fails.
                    try {
                        cloak.method_22698(
                                matrices,
                                provider.getBuffer(class_1921.method_23578(capeTexture)),
                                light,
                                class_4608.field_21444
                        );
                    } catch (Throwable ignored) {
                    }

                    matrices.method_22909();
                    // Returning here skips the "cape" attempt, so at most one cape is drawn per
                    // render call.
                    return;
                }
            } catch (Throwable ignored) {
            }

            // Próba metody klasycznej: model.cape
            try {
                // Reached when "cloak" is absent, inaccessible or not a class_630.
                java.lang.reflect.Field capeField = model.getClass().getDeclaredField("cape");
                capeField.setAccessible(true);
                Object capeObj = capeField.get(model);

                if (capeObj instanceof class_630 cape) {
                    cape.method_17138(model.field_3391);
                    cape.field_3665 = true;

                    matrices.method_22903();
                    matrices.method_46416(0.0F, 0.0F, 0.125F);
                    matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0F));
                    matrices.method_22907(class_7833.field_40714.rotationDegrees(-12.0F));

                    try {
                        cape.method_22698(
                                matrices,
                                provider.getBuffer(class_1921.method_23578(capeTexture)),
                                light,
                                class_4608.field_21444
                        );
                    } catch (Throwable ignored) {
                    }

                    // Needs no return, since nothing follows this last attempt.
                    matrices.method_22909();
                }
            } catch (Throwable ignored) {
            }
        } catch (Throwable ignored) {
        }
    }
}
