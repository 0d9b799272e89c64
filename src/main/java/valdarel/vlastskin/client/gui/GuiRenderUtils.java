/*
 * Draws player figures into a GUI context for skin and cape previews. drawPlayerManual poses a
 * live entity by overwriting its body, head and view angles from a mouse offset. It then renders
 * the entity through the game's entity dispatcher and writes the old angles back. The two model
 * previews instead build a fresh player model from the game's model layers. They check that the
 * skin texture has positive dimensions and is found by the texture manager, and draw a grey square
 * placeholder otherwise. Both previews share the texture check, render-layer fallbacks and cape
 * handling, and differ only in how rotation reaches the body and head.
 */
package valdarel.vlastskin.client.gui;

import valdarel.vlastskin.client.util.TextureLoader;

import net.minecraft.class_1309;
import net.minecraft.class_1921;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5602;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_7833;
import net.minecraft.class_898;

/**
 * Shared rendering helpers for GUI components that draw previews and manual player models.
 */
public final class GuiRenderUtils
{
    /**
     * Holds only static helpers; the private constructor keeps the class from being instantiated.
     */
    private GuiRenderUtils()
    {
    }

    /**
     * Renders a manual player model with optional rotation offsets (degrees).
     */
    public static void drawPlayerManual(class_332 context, int x, int y, int scale, float mouseX, float mouseY, float yawDegreesOffset, float pitchDegreesOffset, class_1309 player)
    {
        // A null entity draws nothing at all, not even the placeholder square the model previews
        // fall back to.
        if (player == null)
        {
            return;
        }

        class_4587 matrices = context.method_51448();
        matrices.method_22903();

        // Move to the center and flip the model to face the viewer.
        matrices.method_46416((float) x, (float) y, 50.0F);
        // X is negated while Y and Z stay positive, and the 180 degree turn below completes the
        // flip toward the viewer; the translate before it places the origin at (x, y) and 50 along
        // Z.
        matrices.method_22905((float) (-scale), (float) scale, (float) scale);
        matrices.method_22907(class_7833.field_40718.rotationDegrees(180F));

        // Compute target rotations from the mouse offset.
        float yawRatio = (float) Math.atan((double) (mouseX / 40.0F));
        // Arctangent keeps each ratio between about -1.571 and 1.571 however far the mouse is, so
        // the mouse adds at most about 31.4 degrees once scaled by 20.
        float pitchRatio = (float) Math.atan((double) (mouseY / 40.0F));

        // Save original player state
        float prevBodyYaw = player.field_6283;
        // The renderer reads these five values from the entity, so they are saved here and written
        // back after drawing.
        float prevYaw = player.method_36454();
        float prevPitch = player.method_36455();
        float prevHeadYaw = player.field_6241;
        float prevPrevHeadYaw = player.field_6259;

        // Compute final visual angles (apply external offsets)
        float yawFinal = 180.0F + yawRatio * 20.0F + yawDegreesOffset;
        // Worked example: mouseY 40 gives atan(1) ≈ 0.785, so pitch ≈ -15.7 plus the offset; an
        // offset of 100 would give 84.3, which the clamp below cuts to 80.
        float pitchFinal = -pitchRatio * 20.0F + pitchDegreesOffset;
        // clamp to reasonable range
        if (pitchFinal > 80.0F) pitchFinal = 80.0F;
        if (pitchFinal < -80.0F) pitchFinal = -80.0F;

        // Apply final angles to player so renderer will read them
        player.field_6283 = yawFinal; // body
        player.method_36456(yawFinal); // yaw
        player.method_36457(pitchFinal); // pitch
        // Head and previous head yaw both get the body yaw, so the head has no turn relative to
        // the body.
        player.field_6241 = yawFinal; // head
        player.field_6259 = yawFinal;

        class_898 dispatcher = class_310.method_1551().method_1561();
        // The dispatcher flag is switched off for this single render and switched back on right
        // after the flush.
        dispatcher.method_3948(false);
        class_4597.class_4598 provider = class_310.method_1551().method_22940().method_23000();

        // The entity is drawn at the origin of the transformed stack with light 15728880, the
        // decimal form of the 0xF000F0 used by the model previews.
        dispatcher.method_3954(player, 0.0, 0.0, 0.0, 0F, 1.0F, matrices, provider, 15728880);
        // The batch is flushed while the posed transform is still pushed and before the entity's
        // angles are restored.
        provider.method_22993();
        dispatcher.method_3948(true);

        // Restore original player state
        player.field_6283 = prevBodyYaw;
        player.method_36456(prevYaw);
        player.method_36457(prevPitch);
        player.field_6241 = prevHeadYaw;
        player.field_6259 = prevPrevHeadYaw;

        // Pops the push made at the start, so the caller's transform is unchanged.
        matrices.method_22909();
    }

    /**
     * Renders a player model with the given skin texture. Safe-guarded against missing/broken textures during reload.
     */
    public static void drawPlayerModelPreview(class_332 context, int x, int y, int scale, float yawDegreesOffset, float pitchDegreesOffset, class_2960 skinTexture, class_2960 capeTexture, boolean slimArms)
    {
        if (skinTexture == null)
        {
            // A null skin gets a dark square 2 * scale wide, larger than the not-ready placeholder
            // below.
            context.method_25294(x - scale, y - scale, x + scale, y + scale, 0xFF333333);
            return;
        }

        // Verify texture availability to avoid rendering during reload with broken textures
        boolean textureReady = true;
        try {
            int[] skinSz = TextureLoader.getTextureSize(skinTexture);
            // The size must be a two-element array with both dimensions above zero; a null result
            // or any throwable marks the texture not ready.
            textureReady = skinSz != null && skinSz.length == 2 && skinSz[0] > 0 && skinSz[1] > 0;
        } catch (Throwable ignored) { textureReady = false; }
        try {
            net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
            // The texture manager lookup must also return non-null; this check only narrows the
            // first result and never turns a failure back into ready.
            textureReady = textureReady && (client.method_1531().method_4619(skinTexture) != null);
        } catch (Throwable ignored) { textureReady = false; }

        if (!textureReady) {
            // The placeholder half-size is 60% of scale with a floor of 8: scale 30 gives 18 (a 36
            // pixel square), and scale 10 gives max(8, 6) = 8.
            int s = Math.max(8, (int)(scale * 0.6f));
            context.method_25294(x - s, y - s, x + s, y + s, 0xFF333333);
            context.method_27534(class_310.method_1551().field_1772, class_2561.method_43470("..."), x, y - 4, 0xAAAAAA);
            return;
        }

        class_4587 matrices = context.method_51448();
        matrices.method_22903();

        matrices.method_46416((float) x, (float) y, 50.0F);
        // Both X and Y are negated here, unlike drawPlayerManual, and the later translate of -1 on
        // Y runs in scaled space, so it moves the figure by scale GUI pixels.
        matrices.method_22905((float) (-scale), (float) (-scale), (float) scale);
        matrices.method_22907(class_7833.field_40718.rotationDegrees(180F));
        matrices.method_46416(0.0F, -1.0F, 0.0F);

        class_310 client = class_310.method_1551();
        try {
            class_630 root = client.method_31974().method_32072(slimArms ? class_5602.field_27581 : class_5602.field_27577);
            // A new model is built from the baked layer on every call, slim or wide per slimArms,
            // and three of its flags are cleared before drawing.
            class_591<?> model = new class_591(root, slimArms);
            model.field_3400 = false;
            model.field_3449 = false;
            model.field_3448 = false;

            // Clamp pitch for neck limits.
            float bodyYawDeg = yawDegreesOffset;
            float bodyPitchDeg = pitchDegreesOffset;
            // Worked example: a pitch offset of 95 is cut to 80, and -120 becomes -80; yaw is not
            // clamped.
            if (bodyPitchDeg > 80.0F) bodyPitchDeg = 80.0F;
            if (bodyPitchDeg < -80.0F) bodyPitchDeg = -80.0F;

            // Apply rotations: yaw around Y, then pitch around X
            matrices.method_22907(class_7833.field_40716.rotationDegrees(bodyYawDeg));
            matrices.method_22907(class_7833.field_40714.rotationDegrees(bodyPitchDeg));

            // Head angles are zeroed so only the stack rotations pose the figure, and the copy
            // makes the overlaid part match the head.
            model.field_3398.field_3675 = 0.0F;
            model.field_3398.field_3654 = 0.0F;
            model.field_3394.method_17138(model.field_3398);

            // Obtain vertex consumer provider in versions where method name differs (mappings compatibility)
            class_4597.class_4598 provider;
            // If the direct getter throws, the same objects are looked up by reflection; if that
            // also fails, the RuntimeException reaches the outer catch and the "?" placeholder is
            // drawn.
            try {
                provider = client.method_22940().method_23000();
            } catch (Throwable t) {
                try {
                    Object buffers = client.getClass().getMethod("getBufferBuilders").invoke(client);
                    Object vcp = buffers.getClass().getMethod("getEntityVertexConsumers").invoke(buffers);
                    provider = (class_4597.class_4598) vcp;
                } catch (Throwable t2) {
                    throw new RuntimeException("Cannot get vertex consumer provider", t2);
                }
            }

            // Same light value as the 15728880 passed in drawPlayerManual.
            int light = 0xF000F0;
            int overlay = class_4608.field_21444;

            // Try multiple render layer fallbacks for textured rendering
            // Primary: entity-specific textured layer
            try {
                // Three layer factories are tried in turn with the same skin; if all three throw,
                // the provider is flushed, the stack popped, and the method returns with nothing
                // drawn and no placeholder.
                model.method_60879(matrices, provider.getBuffer(class_1921.method_23578(skinTexture)), light, overlay);
            } catch (Throwable ex1) {
                // Fall back to other entity render layers
                try {
                    model.method_60879(matrices, provider.getBuffer(class_1921.method_23580(skinTexture)), light, overlay);
                } catch (Throwable ex2) {
                    try {
                        model.method_60879(matrices, provider.getBuffer(class_1921.method_23572(skinTexture)), light, overlay);
                    } catch (Throwable ex3) {
                        // Nothing could be drawn; flush and bail out
                        provider.method_22993();
                        matrices.method_22909();
                        return;
                    }
                }
            }
            // If cape texture is missing or placeholder (1x1), don't show cape part
            if (capeTexture != null) {
                try {
                    int[] sz = TextureLoader.getTextureSize(capeTexture);
                    // A 1x1 size marks a placeholder and skips the cape, and a null size is
                    // skipped too; a 64x32 size is drawn, and so is a non-null array whose length
                    // is not 2.
                    boolean isPlaceholder = sz != null && sz.length == 2 && sz[0] <= 1 && sz[1] <= 1;
                    if (!isPlaceholder && sz != null) {
                        // Prefer body part for stable placement (vanilla places cape on back).
                        class_630 bodyPart = null;
                        class_630 capePart = null;
                        // Each lookup failure is swallowed, leaving the part null; "cloak" is
                        // tried first and "cape" only if it is absent.
                        try { bodyPart = root.method_32086("body"); } catch (Throwable ignored) {}
                        try { capePart = root.method_32086("cloak"); } catch (Throwable ignored) {}
                        if (capePart == null) {
                            try { capePart = root.method_32086("cape"); } catch (Throwable ignored) {}
                        }

                        if (capePart != null) {
                            // Copy the body transform so the cape follows rotations
                            if (bodyPart != null) {
                                // Copying the body pose makes the cape follow the body; if no
                                // "body" part is found, the model's own part is used instead.
                                capePart.method_17138(bodyPart);
                            } else {
                                capePart.method_17138(model.field_3391);
                            }
                            capePart.field_3665 = true;

                            // Nudge cape so it appears on the back.
                            matrices.method_22903();
                            // move slightly back
                            matrices.method_46416(0.0F, 0.0F, 0.125F);
                            // rotate cape to match body orientation (small tilt)
                            matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0F)); // sync facing
                            // These offsets sit inside a nested push, so they reach only the cape
                            // and are popped before the outer stack is flushed.
                            matrices.method_22907(class_7833.field_40714.rotationDegrees(-12.0F)); // slight backward tilt

                            try {
                                // A cape that fails to draw is ignored, so the already drawn body
                                // stays visible.
                                capePart.method_22698(matrices, provider.getBuffer(class_1921.method_23578(capeTexture)), light, overlay);
                            } catch (Throwable ignored) {}
                            matrices.method_22909();
                        }
                    }
                } catch (Throwable ignored) {}
            }
            // Hide cape part if none
            try {
                class_630 capeVis = null;
                try { capeVis = root.method_32086("cloak"); } catch (Throwable ignored) {}
                if (capeVis == null) try { capeVis = root.method_32086("cape"); } catch (Throwable ignored) {}
                if (capeVis != null) {
                    // Visibility depends only on whether a cape texture was passed, not on its
                    // size, and it is set after drawing has finished.
                    capeVis.field_3665 = (capeTexture != null);
                }
            } catch (Throwable ignored) {}

            // Flushed before the pop, matching the order used in the fallback return above.
            provider.method_22993();
            matrices.method_22909();
        } catch (Throwable t) {
            // Any render error during reload - fallback to placeholder
            int s = Math.max(8, (int)(scale * 0.6f));
            // restore matrix state
            matrices.method_22909();
            // On any error the stack push is undone and a lighter grey square with "?" is drawn,
            // distinct from the darker "..." square shown while the texture is not ready.
            context.method_25294(x - s, y - s, x + s, y + s, 0xFF666666);
            context.method_27534(class_310.method_1551().field_1772, class_2561.method_43470("?"), x, y - 4, 0xFFFFFF);
        }
    }

    /**
     * Renders a player model look with independent body and head rotation (like vanilla inventory).
     *
     * @param context GUI context
     * @param x center X position
     * @param y center Y position
     * @param scale doll scale
     * @param bodyYawDegrees rotation of whole body (left/right)
     * @param headYawDegrees head yaw delta (relative to body)
     * @param headPitchDegrees head pitch (clamped to -45..45)
     * @param skinTexture player skin
     * @param capeTexture optional cape
     * @param slimArms wide/slim
     */
    public static void drawPlayerModelPreviewLook(class_332 context, int x, int y, int scale, float bodyYawDegrees, float headYawDegrees, float headPitchDegrees, class_2960 skinTexture, class_2960 capeTexture, boolean slimArms)
    {
        // Null skin and texture-readiness handling match drawPlayerModelPreview exactly.
        if (skinTexture == null) {
            context.method_25294(x - scale, y - scale, x + scale, y + scale, 0xFF333333);
            return;
        }
        // Verify texture availability
        boolean textureReady = true;
        try {
            int[] skinSz = TextureLoader.getTextureSize(skinTexture);
            textureReady = skinSz != null && skinSz.length == 2 && skinSz[0] > 0 && skinSz[1] > 0;
        } catch (Throwable ignored) { textureReady = false; }
        try {
            net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
            textureReady = textureReady && (client.method_1531().method_4619(skinTexture) != null);
        } catch (Throwable ignored) { textureReady = false; }

        if (!textureReady) {
            int s = Math.max(8, (int)(scale * 0.6f));
            context.method_25294(x - s, y - s, x + s, y + s, 0xFF333333);
            context.method_27534(class_310.method_1551().field_1772, class_2561.method_43470("..."), x, y - 4, 0xAAAAAA);
            return;
        }

        class_4587 matrices = context.method_51448();
        matrices.method_22903();
        // Same base transform as drawPlayerModelPreview, but here the body rotates only around Y
        // and pitch goes to the head instead.
        matrices.method_46416((float) x, (float) y, 50.0F);
        matrices.method_22905((float) (-scale), (float) (-scale), (float) scale);
        matrices.method_22907(class_7833.field_40718.rotationDegrees(180F));
        matrices.method_46416(0.0F, -1.0F, 0.0F);

        class_310 client = class_310.method_1551();
        try {
            class_630 root = client.method_31974().method_32072(slimArms ? class_5602.field_27581 : class_5602.field_27577);
            class_591<?> model = new class_591(root, slimArms);
            model.field_3400 = false;
            model.field_3449 = false;
            model.field_3448 = false;

            // Apply whole-body yaw
            matrices.method_22907(class_7833.field_40716.rotationDegrees(bodyYawDegrees));

            // Apply separate head rotation BEFORE model render so neck joint uses them
            float headYawRad = (float) Math.toRadians(headYawDegrees);
            // Worked example: head pitch 60 is clamped to 45, giving about 0.785 rad; head yaw 30
            // is not clamped and becomes about 0.524 rad.
            float headPitchClamped = Math.max(-45f, Math.min(45f, headPitchDegrees));
            float headPitchRad = (float) Math.toRadians(headPitchClamped);
            model.field_3398.field_3675 = headYawRad;   // yaw expects radians
            model.field_3398.field_3654 = headPitchRad; // pitch expects radians
            // The copy runs after both head angles are set, so the copied part takes the new pose
            // rather than the model's initial one.
            model.field_3394.method_17138(model.field_3398); // copy head transform to the hat layer

            class_4597.class_4598 provider;
            try {
                provider = client.method_22940().method_23000();
            } catch (Throwable t) {
                try {
                    Object buffers = client.getClass().getMethod("getBufferBuilders").invoke(client);
                    Object vcp = buffers.getClass().getMethod("getEntityVertexConsumers").invoke(buffers);
                    provider = (class_4597.class_4598) vcp;
                } catch (Throwable t2) {
                    throw new RuntimeException("Cannot get vertex consumer provider", t2);
                }
            }

            int light = 0xF000F0;
            int overlay = class_4608.field_21444;

            // The same three-layer fallback applies: if all fail, it flushes, pops and returns
            // with nothing drawn.
            try {
                model.method_60879(matrices, provider.getBuffer(class_1921.method_23578(skinTexture)), light, overlay);
            } catch (Throwable ex1) {
                try { model.method_60879(matrices, provider.getBuffer(class_1921.method_23580(skinTexture)), light, overlay); } catch (Throwable ex2) {
                    try { model.method_60879(matrices, provider.getBuffer(class_1921.method_23572(skinTexture)), light, overlay); } catch (Throwable ex3) {
                        provider.method_22993();
                        matrices.method_22909();
                        return;
                    }
                }
            }
            if (capeTexture != null) {
                try {
                    int[] sz = TextureLoader.getTextureSize(capeTexture);
                    boolean isPlaceholder = sz != null && sz.length == 2 && sz[0] <= 1 && sz[1] <= 1;
                    // The same cape size rule applies: null sizes and 1x1 placeholders are
                    // skipped.
                    if (!isPlaceholder && sz != null) {
                        class_630 bodyPart = null;
                        class_630 capePart = null;
                        try { bodyPart = root.method_32086("body"); } catch (Throwable ignored) {}
                        try { capePart = root.method_32086("cloak"); } catch (Throwable ignored) {}
                        if (capePart == null) { try { capePart = root.method_32086("cape"); } catch (Throwable ignored) {} }
                        if (capePart != null) {
                            if (bodyPart != null) capePart.method_17138(bodyPart); else capePart.method_17138(model.field_3391);
                            capePart.field_3665 = true;
                            matrices.method_22903();
                            matrices.method_46416(0.0F, 0.0F, 0.125F);
                            matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0F));
                            matrices.method_22907(class_7833.field_40714.rotationDegrees(-12.0F));
                            try { capePart.method_22698(matrices, provider.getBuffer(class_1921.method_23578(capeTexture)), light, overlay); } catch (Throwable ignored) {}
                            matrices.method_22909();
                        }
                    }
                } catch (Throwable ignored) {}
            }
            try {
                class_630 capeVis = null;
                try { capeVis = root.method_32086("cloak"); } catch (Throwable ignored) {}
                if (capeVis == null) { try { capeVis = root.method_32086("cape"); } catch (Throwable ignored) {} }
                if (capeVis != null) capeVis.field_3665 = (capeTexture != null);
            } catch (Throwable ignored) {}

            // Flush then pop closes the push made before the try.
            provider.method_22993();
            matrices.method_22909();
        } catch (Throwable t) {
            int s = Math.max(8, (int)(scale * 0.6f));
            // Undoes the stack push before drawing the "?" error placeholder.
            matrices.method_22909();
            context.method_25294(x - s, y - s, x + s, y + s, 0xFF666666);
            context.method_27534(class_310.method_1551().field_1772, class_2561.method_43470("?"), x, y - 4, 0xFFFFFF);
        }
    }
}
