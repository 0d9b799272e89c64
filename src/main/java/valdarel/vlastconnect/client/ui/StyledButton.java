/*
 * Provides a button that paints its own face from eight caller-supplied ARGB colours, with
 * separate normal and hovered values for the border, upper and lower background, and text. The
 * render method draws an offset shadow, banded and two-tone background fills, a 2-pixel border, a
 * hover glow, and centred text drawn through a chain of fallbacks.
 */
package valdarel.vlastconnect.client.ui;

import java.lang.reflect.Method;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;

/**
 * The colours are fixed at construction; only the hovered flag, read on every render, chooses
 * between each pair.
 */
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
        // Click handling and the message come from the superclass; this class changes only how the
        // button is drawn.
        super(x, y, width, height, message, onPress, class_4185.field_40754);
        this.borderColorNormal = borderColorNormal;
        this.borderColorHovered = borderColorHovered;
        this.backgroundColorTopNormal = backgroundColorTopNormal;
        this.backgroundColorTopHovered = backgroundColorTopHovered;
        this.backgroundColorBottomNormal = backgroundColorBottomNormal;
        this.backgroundColorBottomHovered = backgroundColorBottomHovered;
        this.textColorNormal = textColorNormal;
        this.textColorHovered = textColorHovered;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int x = this.method_46426();
        int y = this.method_46427();
        int width = this.method_25368();
        int height = this.method_25364();
        boolean hovered = this.method_49606();

        // Выбираем цвета в зависимости от hover
        int borderColor = hovered ? borderColorHovered : borderColorNormal;
        int backgroundColorTop = hovered ? backgroundColorTopHovered : backgroundColorTopNormal;
        int backgroundColorBottom = hovered ? backgroundColorBottomHovered : backgroundColorBottomNormal;

        // Рисуем тень
        int shadowColor = 0x40000000;
        // The shadow is the full button rectangle shifted 1 pixel right and down. Later fills
        // cover it, except for the 1-pixel strip along the right and bottom edges.
        context.method_25294(x + 1, y + 1, x + width + 1, y + height + 1, shadowColor);

        // Рисуем фон с градиентом
        // Используем более простой способ градиента через fill с разными цветами для верха и низа
        int gradientSteps = 4;
        // stepAlpha = 96 / 4 = 24 (0x18). Bands 0 and 1 take the top RGB, and bands 2 and 3 take
        // the bottom RGB. With a height of 20, the bands start at y + 0, 5, 10 and 15, each 5
        // pixels tall. Integer division makes the last band absorb any remainder.
        for (int i = 0; i < gradientSteps; i++) {
            // Вычисляем цвет для текущей полосы
            int stepAlpha = 96 / gradientSteps;
            int stepColor;
            if (i < gradientSteps / 2) {
                // Верхняя половина - цвет верха
                stepColor = (backgroundColorTop & 0xFFFFFF) | (stepAlpha << 24);
            } else {
                // Нижняя половина - цвет низа
                stepColor = (backgroundColorBottom & 0xFFFFFF) | (stepAlpha << 24);
            }
            int stepY = y + (height * i) / gradientSteps;
            int stepHeight = y + (height * (i + 1)) / gradientSteps - stepY;
            context.method_25294(x, stepY, x + width, stepY + stepHeight, stepColor);
        }
        // Заливаем весь фон верхним цветом
        context.method_25294(x, y, x + width, y + height, backgroundColorTop);
        // Заполняем нижнюю половину нижним цветом
        context.method_25294(x, y + height / 2, x + width, y + height, backgroundColorBottom);

        // Рисуем границу
        int borderWidth = 2;
        // The four 2-pixel edges overlap at the corners, so each corner is filled twice with the
        // same colour.
        context.method_25294(x, y, x + width, y + borderWidth, borderColor); // Верх
        context.method_25294(x, y, x + borderWidth, y + height, borderColor); // Лево
        context.method_25294(x + width - borderWidth, y, x + width, y + height, borderColor); // Право
        context.method_25294(x, y + height - borderWidth, x + width, y + height, borderColor); // Низ

        // Эффект свечения при наведении
        if (hovered) {
            // The glow keeps the border's RGB at a third of its alpha. For example, border
            // 0xFF00E5FF gives 255 / 3 = 85 = 0x55, so the glow is 0x5500E5FF. It is a 1-pixel
            // ring just outside the button rectangle.
            int glowColor = (borderColor >> 24 & 0xFF) / 3;
            int glowColorValue = (glowColor << 24) | (borderColor & 0xFFFFFF);
            context.method_25294(x - 1, y - 1, x + width + 1, y, glowColorValue);
            context.method_25294(x - 1, y + height, x + width + 1, y + height + 1, glowColorValue);
            context.method_25294(x - 1, y - 1, x, y + height + 1, glowColorValue);
            context.method_25294(x + width, y - 1, x + width + 1, y + height + 1, glowColorValue);
        }

        // Рисуем текст
        class_2561 message = this.method_25369();
        if (message != null) {
            class_310 client = class_310.method_1551();
            if (client != null) {
                class_327 textRenderer = client.field_1772;
                int textWidth = textRenderer.method_27525(message);
                int textX = x + (width - textWidth) / 2;
                // The text is centred horizontally by its measured width, and vertically on an
                // 8-pixel line height. For a height of 20, textY = y + 6.
                int textY = y + (height - 8) / 2;

                int textColor = hovered ? textColorHovered : textColorNormal;
                // Пробуем различные методы в порядке приоритета
                try {
                    // 1. Пробуем метод с флагом тени
                    context.method_51439(textRenderer, message, textX, textY, textColor, true);
                } catch (NoSuchMethodError e) {
                    // Метод не найден, пробуем следующий
                    try {
                        // 2. Пробуем отрисовку с тенью
                        context.method_27535(textRenderer, message, textX, textY, textColor);
                    } catch (NoSuchMethodError e2) {
                        // Метод не найден, пробуем рефлексию
                        try {
                            Method drawTextWithShadowMethod = context.getClass().getMethod("drawTextWithShadow",
                                    class_327.class, class_2561.class, int.class, int.class, int.class);
                            drawTextWithShadowMethod.invoke(context, textRenderer, message, textX, textY, textColor);
                        } catch (Exception e3) {
                            // 3. Снова пробуем метод с тенью
                            try {
                                context.method_51439(textRenderer, message, textX, textY, textColor, true);
                            } catch (Exception e4) {
                                // 4. Последний вариант - без тени
                                try {
                                    context.method_51439(textRenderer, message, textX, textY, textColor, false);
                                } catch (Exception e5) {
                                    // Если все методы провалились, текст просто не отобразится
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
