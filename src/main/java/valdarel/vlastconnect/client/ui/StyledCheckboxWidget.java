/*
 * Draws a custom checkbox with a label, while a vanilla class_4286 built in the constructor holds
 * the checked state. Clicks and position changes are forwarded to that inner widget, so its
 * coordinates match this one before it handles input. isChecked, rendering and narration all read
 * the state back from it. Rendering ignores the inner widget's own look and paints a 16-pixel box,
 * border, hover glow and label from method_25294 rectangles and text calls.
 */
package valdarel.vlastconnect.client.ui;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_4286;
import net.minecraft.class_6381;
import net.minecraft.class_6382;

/**
 * Обёртка поверх ванильного Checkbox:
 * Checkbox создаётся через билдер (class_4286.method_54787(...)).
 */
public class StyledCheckboxWidget extends class_339 {

    /**
     * Inner checkbox that owns the checked state. It is still null while the super constructor
     * runs, because final fields are assigned only after super returns; the null checks in the
     * setters below cover that window.
     */
    private final class_4286 baseCheckbox;
    /**
     * Label reference used for drawing and narration. When it is null, both of them skip the text
     * part.
     */
    private final class_2561 message;

    public StyledCheckboxWidget(int x, int y, int width, int height, class_2561 message, boolean checked) {
        super(x, y, width, height, message);
        this.message = message;

        // The builder gets only the start position and the initial state. The change callback is
        // an empty lambda, so state changes are seen only by polling isChecked.
        baseCheckbox = class_4286.method_54787(message, class_310.method_1551().field_1772)
                .method_54789(x, y)
                .method_54794(checked)
                .method_54791((checkbox, isChecked) -> {})
                .method_54788();
    }

    public void method_25348(double mouseX, double mouseY) {
        if (baseCheckbox != null) {
            // The position is copied again before forwarding, because the inner widget was built
            // at the constructor's x and y and must line up with wherever this widget now sits.
            baseCheckbox.method_46421(method_46426());
            baseCheckbox.method_46419(method_46427());
            baseCheckbox.method_25348(mouseX, mouseY);
        }
        // Runs after the click has reached baseCheckbox, so an override sees the inner widget's
        // state after it handled the click. The base onPress does nothing.
        onPress();
    }

    public void onPress() {

    }

    public boolean isChecked() {
        // Reports false when there is no inner widget; otherwise it reports the inner widget's own
        // flag.
        return baseCheckbox != null && baseCheckbox.method_20372();
    }

    @Override
    public void method_46421(int x) {
        // Keeps the inner checkbox's x in step with this widget on every move, so clicks forwarded
        // later land on matching coordinates.
        super.method_46421(x);
        if (baseCheckbox != null) {
            baseCheckbox.method_46421(x);
        }
    }

    @Override
    public void method_46419(int y) {
        // Same as the x setter, for the vertical position.
        super.method_46419(y);
        if (baseCheckbox != null) {
            baseCheckbox.method_46419(y);
        }
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int x = this.method_46426();
        int y = this.method_46427();
        int width = this.method_25368();
        int height = this.method_25364();

        boolean checked = isChecked();
        boolean hovered = this.method_49606();

        int borderColor = hovered ? 0xFF55FF55 : 0xFF44AA44;
        // The fill is translucent (top byte 0x80) in both states. Hover changes the checked fill
        // and the border, but leaves the unchecked fill as it is.
        int backgroundColor = checked ? (hovered ? 0x8055FF55 : 0x8044AA44) : 0x80222222;
        int checkmarkColor = 0xFFFFFFFF;
        int shadowColor = 0x40000000;

        // The box is a fixed 16 pixels whatever the widget size, and it is centred vertically. For
        // example, height 20 at y 100 gives 100 + (20 - 16) / 2 = 102. A height under 16 gives a
        // negative offset, so the box overhangs the widget's top.
        int checkboxSize = 16;
        int checkboxX = x;
        int checkboxY = y + (height - checkboxSize) / 2;

        // The shadow is drawn first, offset one pixel right and down, so the background and border
        // drawn after it sit on top of it.
        context.method_25294(checkboxX + 1, checkboxY + 1, checkboxX + checkboxSize + 1, checkboxY + checkboxSize + 1, shadowColor);
        context.method_25294(checkboxX, checkboxY, checkboxX + checkboxSize, checkboxY + checkboxSize, backgroundColor);

        // The border is four 2-pixel strips along the inside edges of the box. They are drawn
        // after the background so that they cover it.
        context.method_25294(checkboxX, checkboxY, checkboxX + checkboxSize, checkboxY + 2, borderColor);
        context.method_25294(checkboxX, checkboxY, checkboxX + 2, checkboxY + checkboxSize, borderColor);
        context.method_25294(checkboxX + checkboxSize - 2, checkboxY, checkboxX + checkboxSize, checkboxY + checkboxSize, borderColor);
        context.method_25294(checkboxX, checkboxY + checkboxSize - 2, checkboxX + checkboxSize, checkboxY + checkboxSize, borderColor);

        if (hovered) {
            // The glow is a 1-pixel ring just outside the 16-pixel box, drawn only while the
            // widget is hovered.
            int glowColor = 0x3055FF55;
            context.method_25294(checkboxX - 1, checkboxY - 1, checkboxX + checkboxSize + 1, checkboxY, glowColor);
            context.method_25294(checkboxX - 1, checkboxY + checkboxSize, checkboxX + checkboxSize + 1, checkboxY + checkboxSize + 1, glowColor);
            context.method_25294(checkboxX - 1, checkboxY - 1, checkboxX, checkboxY + checkboxSize + 1, glowColor);
            context.method_25294(checkboxX + checkboxSize, checkboxY - 1, checkboxX + checkboxSize + 1, checkboxY + checkboxSize + 1, glowColor);
        }

        if (message != null) {
            net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
            if (client != null) {
                net.minecraft.class_327 textRenderer = client.field_1772;
                // The label starts 6 pixels right of the box. textY centres an 8-pixel line, so
                // height 20 puts it at y + 6.
                int textX = checkboxX + checkboxSize + 6;
                int textY = y + (height - 8) / 2;
                int textColor = hovered ? 0xFFFFFFFF : 0xFFDDDDDD;

                // The label is tried through a chain: method_51439 without shadow, then
                // method_27535, then a method named drawText found by reflection, then
                // method_51439 again. A NoSuchMethodError from either of the first two, or any
                // Exception from the reflective step, moves on to the next. Other failures in the
                // first two calls propagate out of rendering.
                try {
                    context.method_51439(textRenderer, message, textX, textY, textColor, false);

                } catch (NoSuchMethodError e1) {

                    try {
                        context.method_27535(textRenderer, message, textX, textY, textColor);

                    } catch (NoSuchMethodError e2) {

                        try {
                            java.lang.reflect.Method drawTextMethod = context.getClass().getMethod("drawText",
                                    net.minecraft.class_327.class, net.minecraft.class_2561.class, int.class, int.class, int.class, boolean.class);

                            drawTextMethod.invoke(context, textRenderer, message, textX, textY, textColor, false);

                        } catch (Exception e3) {
                            try {
                                // An Exception from this last attempt is ignored, and the label is
                                // simply not drawn for that frame.
                                context.method_51439(textRenderer, message, textX, textY, textColor, false);
                            } catch (Exception e4) {

                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the live inner checkbox itself, so anything changed on it also changes what
     * isChecked reports and what gets drawn.
     */
    public class_4286 getBaseCheckbox() {
        return baseCheckbox;
    }

    private void drawLine(class_332 context, int x0, int y0, int x1, int y1, int color, int thickness) {
        int dx = Math.abs(x1 - x0);
        int dy = Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1;
        int sy = y0 < y1 ? 1 : -1;
        int err = dx - dy;

        int x = x0;
        int y = y0;

        while (true) {
            for (int i = -thickness / 2; i <= thickness / 2; i++) {
                for (int j = -thickness / 2; j <= thickness / 2; j++) {
                    context.method_25294(x + i, y + j, x + i + 1, y + j + 1, color);
                }
            }

            if (x == x1 && y == y1) break;

            int e2 = 2 * err;
            if (e2 > -dy) {
                err -= dy;
                x += sx;
            }
            if (e2 < dx) {
                err += dx;
                y += sy;
            }
        }
    }

    @Override
    protected void method_47399(class_6382 builder) {
        // The label is added as the title part only when it is non-null. The usage part is always
        // added, with its translation key chosen by the current checked state.
        if (this.message != null) {
            builder.method_37034(class_6381.field_33788, this.message);
        }

        if (isChecked()) {
            builder.method_37034(class_6381.field_33791, class_2561.method_43471("narration.checkbox.usage.selected"));
        } else {
            builder.method_37034(class_6381.field_33791, class_2561.method_43471("narration.checkbox.usage.unselected"));
        }
    }
}
