/*
 * Draws a button with a drop shadow, a translucent two-tone fill, a 2-pixel border, a hover glow
 * and a centred label, in place of the standard look. The press action and field_40754 are handed
 * to class_4185, which does the click handling. In method_48579 the layers are stacked in order
 * from shadow to label, each method_25294 rectangle covering what was drawn before it.
 */
package valdarel.vlastconnect.client.ui;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;

public class StyledResourcePackButton extends class_4185 {

    public StyledResourcePackButton(int x, int y, int width, int height, class_2561 message, class_4185.class_4241 onPress) {
        super(x, y, width, height, message, onPress, field_40754);
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int x = this.method_46426();
        int y = this.method_46427();
        int width = this.method_25368();
        int height = this.method_25364();

        boolean hovered = this.method_49606();

        // Every colour here, and the text colour below, has a brighter variant chosen while the
        // button is hovered.
        int borderColor = hovered ? 0xFF55FF55 : 0xFF44AA44;
        int backgroundColorTop = hovered ? 0x8055FF55 : 0x8044AA44;
        int backgroundColorBottom = hovered ? 0x8033AA33 : 0x80228822;
        int shadowColor = 0x40000000;

        // The shadow is offset one pixel down and right, so it peeks out only along the right and
        // bottom edges.
        context.method_25294(x + 1, y + 1, x + width + 1, y + height + 1, shadowColor);
        int gradientSteps = 4;

        for (int i = 0; i < gradientSteps; i++) {
            // Every band gets alpha 0x60 / 4 = 0x18 in place of its colour's top byte. Bands 0 and
            // 1 take the top colour and bands 2 and 3 take the bottom colour.
            int stepAlpha = (0x60 / gradientSteps);
            int stepColor = i < gradientSteps / 2 ?
                    (backgroundColorTop & 0xFFFFFF) | (stepAlpha << 24) :
                    (backgroundColorBottom & 0xFFFFFF) | (stepAlpha << 24);

            // Height 24 gives band edges 0, 6, 12, 18 and 24. Because each height is derived from
            // the next edge, the bands always add up to the full height.
            int stepY = y + (height * i / gradientSteps);
            int stepHeight = y + (height * (i + 1) / gradientSteps) - stepY;
            context.method_25294(x, stepY, x + width, stepY + stepHeight, stepColor);
        }

        // The two full-strength fills are drawn after the bands: the top colour over everything,
        // then the bottom colour from height / 2 down.
        context.method_25294(x, y, x + width, y + height, backgroundColorTop);
        context.method_25294(x, y + height / 2, x + width, y + height, backgroundColorBottom);

        // The border strips are 2 pixels wide, drawn inside the bounds and on top of the fill.
        context.method_25294(x, y, x + width, y + 2, borderColor);
        context.method_25294(x, y, x + 2, y + height, borderColor);
        context.method_25294(x + width - 2, y, x + width, y + height, borderColor);
        context.method_25294(x, y + height - 2, x + width, y + height, borderColor);

        if (hovered) {
            // The glow ring sits one pixel outside each edge and is drawn only when hovered.
            int glowColor = 0x5055FF55;
            context.method_25294(x - 1, y - 1, x + width + 1, y, glowColor);
            context.method_25294(x - 1, y + height, x + width + 1, y + height + 1, glowColor);
            context.method_25294(x - 1, y - 1, x, y + height + 1, glowColor);
            context.method_25294(x + width, y - 1, x + width + 1, y + height + 1, glowColor);
        }

        class_2561 message = this.method_25369();
        if (message != null) {
            net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
            if (client != null) {
                net.minecraft.class_327 textRenderer = client.field_1772;

                int textWidth = textRenderer.method_27525(message);
                // Width 120 with text width 50 gives textX = x + 35. At height 24, textY is y + 8.
                int textX = x + (width - textWidth) / 2;
                int textY = y + (height - 8) / 2;
                int textColorToUse = hovered ? 0xFFFFFFFF : 0xFFAAFFAA;

                // Fallback order: method_51439 with shadow, method_27535, drawTextWithShadow by
                // reflection, then method_51439 with shadow and without. A NoSuchMethodError in
                // the first two calls, or an Exception in a later one, moves on to the next. An
                // Exception in the final call is dropped, and the label is not drawn that frame.
                try {
                    context.method_51439(textRenderer, message, textX, textY, textColorToUse, true);

                } catch (NoSuchMethodError e1) {

                    try {
                        context.method_27535(textRenderer, message, textX, textY, textColorToUse);
                    } catch (NoSuchMethodError e2) {

                        try {
                            java.lang.reflect.Method drawTextWithShadowMethod = context.getClass().getMethod("drawTextWithShadow",
                                    net.minecraft.class_327.class, net.minecraft.class_2561.class, int.class, int.class, int.class);
                            drawTextWithShadowMethod.invoke(context, textRenderer, message, textX, textY, textColorToUse);

                        } catch (Exception e3) {

                            try {
                                context.method_51439(textRenderer, message, textX, textY, textColorToUse, true);

                            } catch (Exception e4) {

                                try {
                                    context.method_51439(textRenderer, message, textX, textY, textColorToUse, false);
                                } catch (Exception e5) {

                                }
                            }
                        }
                    }
                }
            }
        }
    }


}
