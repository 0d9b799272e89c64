/*
 * A `class_4185` subclass that draws itself using colours picked by hover state, in a fixed
 * back-to-front order: an offset shadow, four translucent bands, an upper and lower fill, a
 * two-pixel border, a one-pixel glow when hovered, then the centred label. Colours are packed ints
 * with alpha in the top byte, as the `0x00FFFFFF` masks and `<< 24` shifts show. The constructor
 * only stores the eight colours. `method_48579` reads position and size again on every call, so
 * moving or resizing the button needs no extra step.
 */
package valdarel.vlastskin.client.ui;

import java.lang.reflect.Method;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;

public class StyledButton extends class_4185 {
    private final int borderColorNormal;
    private final int borderColorHovered;
    private final int backgroundColorTopNormal;
    private final int backgroundColorTopHovered;
    private final int backgroundColorBottomNormal;
    private final int backgroundColorBottomHovered;
    private final int textColorNormal;
    private final int textColorHovered;

    public StyledButton(int x, int y, int width, int height, class_2561 message, class_4185.class_4241 onPress,
                       int borderColorNormal, int borderColorHovered,
                       int backgroundColorTopNormal, int backgroundColorTopHovered,
                       int backgroundColorBottomNormal, int backgroundColorBottomHovered,
                       int textColorNormal, int textColorHovered) {
        super(x, y, width, height, message, onPress, field_40754);
        this.borderColorNormal = borderColorNormal;
        this.borderColorHovered = borderColorHovered;
        this.backgroundColorTopNormal = backgroundColorTopNormal;
        this.backgroundColorTopHovered = backgroundColorTopHovered;
        this.backgroundColorBottomNormal = backgroundColorBottomNormal;
        this.backgroundColorBottomHovered = backgroundColorBottomHovered;
        this.textColorNormal = textColorNormal;
        this.textColorHovered = textColorHovered;
    }

    /**
     * Each fill covers what was drawn before it, so changing the order of these steps changes what
     * stays visible.
     */
    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int x = this.method_46426();
        int y = this.method_46427();
        int width = this.method_25368();
        int height = this.method_25364();

        // Вычисляем цвета в зависимости от состояния наведения
        boolean hovered = this.method_49606();
        int borderColor = hovered ? this.borderColorHovered : this.borderColorNormal;
        int backgroundColorTop = hovered ? this.backgroundColorTopHovered : this.backgroundColorTopNormal;
        int backgroundColorBottom = hovered ? this.backgroundColorBottomHovered : this.backgroundColorBottomNormal;

        // Рисуем тень
        int shadowColor = 0x40000000; // Полупрозрачный черный цвет
        // The shadow is the button rectangle moved one pixel right and down. Where the fills drawn
        // over it are opaque, only a one-pixel strip on the right and bottom edges remains
        // visible.
        context.method_25294(x + 1, y + 1, x + width + 1, y + height + 1, shadowColor);

        // Рисуем фон градиентом
        // Используем несколько уровней для более плавного градиента
        int gradientSteps = 4;
        for (int i = 0; i < gradientSteps; i++) {
            // `stepAlpha` is `96 / 4 = 24` for every band and does not depend on `i`, so all four
            // bands share the same low alpha. Each band's own alpha is replaced by this value.
            int stepAlpha = 96 / gradientSteps;
            int stepColor;
            // With four steps, bands 0 and 1 take the top colour and bands 2 and 3 take the bottom
            // colour.
            if (i < gradientSteps / 2) {
                // Верхняя половина - используем цвет верха
                stepColor = (backgroundColorTop & 0x00FFFFFF) | (stepAlpha << 24);
            } else {
                // Нижняя половина - используем цвет низа
                stepColor = (backgroundColorBottom & 0x00FFFFFF) | (stepAlpha << 24);
            }
            // Band edges come from integer division of `height * i`, so the bands leave no gaps.
            // For example, height 22 gives edges at 0, 5, 11, 16 and 22, which makes bands 5, 6, 5
            // and 6 rows high.
            int stepY = y + (height * i / gradientSteps);
            // Each height is the next edge minus this edge, so the last band always ends exactly
            // at `y + height`.
            int stepHeight = y + (height * (i + 1) / gradientSteps) - stepY;
            context.method_25294(x, stepY, x + width, stepY + stepHeight, stepColor);
        }

        // Рисуем основной фон поверх градиента
        context.method_25294(x, y, x + width, y + height, backgroundColorTop);
        // The top colour first fills the whole rectangle, then the bottom colour overwrites it
        // from `height / 2` down. With odd height 21 the split falls at 10, so the bottom part
        // gets 11 rows. These fills keep their own alpha, and when opaque they hide the bands
        // entirely.
        context.method_25294(x, y + height / 2, x + width, y + height, backgroundColorBottom);

        // Рисуем рамку
        // Верхняя граница - толще
        context.method_25294(x, y, x + width, y + 2, borderColor);
        // Левая граница - толще
        context.method_25294(x, y, x + 2, y + height, borderColor);
        // Правая граница - толще
        context.method_25294(x + width - 2, y, x + width, y + height, borderColor);
        // Нижняя граница - толще
        context.method_25294(x, y + height - 2, x + width, y + height, borderColor);

        // Добавляем свечение при наведении
        if (hovered) {
            // The glow alpha is a third of the border alpha, truncated. A border alpha of 255
            // gives 85, and a border alpha below 3 gives 0, which makes the glow invisible. The `&
            // 0xFF` removes the sign bits that `>> 24` copies in for alphas of 128 and above.
            int glowAlpha = ((borderColor >> 24) & 0xFF) / 3;
            // The glow keeps the border's RGB, and its four strips sit one pixel outside the
            // button on every side.
            int glowColor = (glowAlpha << 24) | (borderColor & 0x00FFFFFF);
            // Свечение сверху
            context.method_25294(x - 1, y - 1, x + width + 1, y, glowColor);
            // Свечение снизу
            context.method_25294(x - 1, y + height, x + width + 1, y + height + 1, glowColor);
            // Свечение слева
            context.method_25294(x - 1, y - 1, x, y + height + 1, glowColor);
            // Свечение справа
            context.method_25294(x + width, y - 1, x + width + 1, y + height + 1, glowColor);
        }

        // Рисуем текст
        class_2561 message = this.method_25369();
        // No label is drawn when `method_25369` returns null or when `class_310.method_1551()`
        // returns null.
        if (message != null) {
            class_310 client = class_310.method_1551();
            if (client != null) {
                class_327 textRenderer = client.field_1772;

                int textWidth = textRenderer.method_27525(message);
                // For example, width 100 and text width 40 give `textX = x + 30`. A label wider
                // than the button gets a negative offset and starts left of `x`.
                int textX = x + (width - textWidth) / 2;
                // The vertical offset is half of height minus `field_2000`. For example, height 20
                // and `field_2000` 9 give `y + 5`.
                int textY = y + (height - textRenderer.field_2000) / 2;

                int textColor = hovered ? this.textColorHovered : this.textColorNormal;
                // Пробуем разные варианты API по очереди
                try {
                    // Вариант 1: текст с тенью через флаг
                    context.method_51439(textRenderer, message, textX, textY, textColor, true);
                } catch (NoSuchMethodError e1) {
                    // Each fallback runs only when the one before it throws. The first two levels
                    // catch only `NoSuchMethodError`, so any other error from those calls leaves
                    // this method.
                    try {
                        // Вариант 2: отдельный метод отрисовки с тенью
                        context.method_27535(textRenderer, message, textX, textY, textColor);
                    } catch (NoSuchMethodError e2) {
                        // The reflective lookup asks for a public `drawTextWithShadow` method
                        // taking (`class_327`, `class_2561`, int, int, int). A failure in either
                        // the lookup or the invoke is caught as `Exception` and moves to the next
                        // level.
                        try {
                            // Вариант 3: Используем рефлексию для поиска метода
                            Method drawTextMethod = context.getClass().getMethod(
                                "drawTextWithShadow", class_327.class, class_2561.class, int.class, int.class, int.class);
                            drawTextMethod.invoke(context, textRenderer, message, textX, textY, textColor);
                        } catch (Exception e3) {
                            // Последняя попытка - выводим текст с тенью
                            try {
                                context.method_51439(textRenderer, message, textX, textY, textColor, true);
                            } catch (Exception e4) {
                                // Если и это не работает, пробуем без тени
                                try {
                                    // This is the same call with the final flag set to false. If
                                    // it throws an `Exception`, the label is left undrawn and no
                                    // error is reported.
                                    context.method_51439(textRenderer, message, textX, textY, textColor, false);
                                } catch (Exception e5) {
                                    // Если ничего не работает, просто пропускаем отрисовку текста
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
