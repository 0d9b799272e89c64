package valdarel.vlastconnect.client.ui;

import java.lang.reflect.Method;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;

// Улучшенная анимированная кнопка для кастомных меню
public class AnimatedStyledButton extends class_4185 {
    private float animationProgress = 0;
    private boolean isAnimating = false;
    private boolean isClosing = false;
    private int targetX;
    private int startX;
    private int animationDuration = 15; // Длительность анимации в кадрах
    private int currentFrame = 0;

    // Цвета для кастомного стиля
    private int customBorderColor = 0x000000;
    private int customBackgroundTop = 0x000000;
    private int customBackgroundBottom = 0x000000;
    private boolean useCustomColors = false;

    public AnimatedStyledButton(int x, int y, int width, int height, class_2561 message, class_4185.class_4241 onPress) {
        super(x, y, width, height, message, onPress, class_4185.field_40754);
        this.targetX = x;
        // The start is one button width plus 5 pixels left of the target, so the button slides in
        // from fully beside it. For x = 100 and width = 80, the start is 15.
        this.startX = x - width - 5; // Стартовая позиция левее цели
        this.method_46421(startX); // Сразу устанавливаем стартовую позицию
    }

    // Устанавливаем кастомные цвета
    public void setCustomColors(int borderColor, int backgroundTop, int backgroundBottom) {
        this.customBorderColor = borderColor;
        this.customBackgroundTop = backgroundTop;
        this.customBackgroundBottom = backgroundBottom;
        this.useCustomColors = true;
    }

    // Обновляем цель анимации
    public void updateTarget(int x, int y) {
        this.targetX = x;
        // The start is recomputed from the current width, matching the constructor rule.
        this.startX = x - this.method_25368() - 5; // старт анимации левее новой цели, как в конструкторе
        this.method_46419(y);
        // The position snaps only when the button is idle and visible. A running animation keeps
        // its own motion and reads the new targetX on its next frame.
        if (!isAnimating && this.field_22764) {
            // Если не анимируется и должна быть видима, сразу устанавливаем позицию
            this.method_46421(targetX);
        }
    }

    public void startAnimation() {
        // This call is ignored while any animation, including a closing one, is in progress.
        if (!isAnimating) {
            isAnimating = true;
            isClosing = false;
            currentFrame = 0;
            animationProgress = 0;
            this.method_46421(startX);
            this.field_22764 = true; // Включаем видимость сразу
        }
    }

    public void startClosingAnimation() {
        // Closing starts only from a visible, idle button, beginning at progress 1 so alpha fades
        // from full.
        if (this.field_22764 && !isAnimating) {
            isAnimating = true;
            isClosing = true;
            currentFrame = 0;
            animationProgress = 1.0f;
        }
    }

    // Скрываем анимированную кнопку
    public void stopAnimation() {
        this.isAnimating = false;
        this.isClosing = false;
        this.animationProgress = 0;
        this.currentFrame = 0;
        // Возвращаем в стартовую позицию для следующей анимации
        this.method_46421(startX);
        // Полностью скрываем кнопку
        this.field_22764 = false;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        // Обновляем анимацию
        if (isAnimating && currentFrame < animationDuration) {
            currentFrame++;
            if (isClosing) {
                // Анимация закрывания - двигаемся к стартовой позиции
                animationProgress = 1.0f - (float)currentFrame / animationDuration;
                float eased = animationProgress * animationProgress; // Easing ease-in для закрытия
                // Closing uses ease-in: eased = progress², so the button leaves slowly and speeds
                // up. With 15 frames, at frame 5 progress is 0.667 and eased is 0.444, so the
                // button has covered 55.6% of the way from targetX back to startX.
                int currentX = (int) (targetX + (startX - targetX) * (1 - eased));
                this.method_46421(currentX);
                // On the last closing frame the button is hidden and the method returns, so that
                // frame draws nothing.
                if (currentFrame >= animationDuration) {
                    // Полностью завершаем анимацию закрытия
                    this.method_46421(startX);
                    isAnimating = false;
                    isClosing = false;
                    animationProgress = 0;
                    // Скрываем кнопку после полного завершения анимации
                    this.field_22764 = false;
                    return; // Выходим из метода
                }
            } else {
                // Анимация открывания - двигаемся к целевой позиции
                animationProgress = (float)currentFrame / animationDuration;
                float eased = 1.0f - (1.0f - animationProgress) * (1.0f - animationProgress); // Easing ease-out
                // Opening uses ease-out: eased = 1 − (1 − progress)², so the button moves fast at
                // first and then slows. At frame 5 of 15, progress is 0.333 and eased is 0.556.
                int currentX = (int) (startX + (targetX - startX) * eased);
                this.method_46421(currentX);
                if (currentFrame >= animationDuration) {
                    // Завершаем анимацию
                    this.method_46421(targetX);
                    isAnimating = false;
                    animationProgress = 1.0f;
                }
            }
        }

        // Отрисовываем только если видимая или анимируемая
        if (!this.field_22764 && !isAnimating) {
            return; // Не отрисовываем скрытые кнопки
        }
        
        boolean hovered = this.method_49606();
        
        // Используем кастомные цвета если установлены
        int borderColor, backgroundColorTop, backgroundColorBottom;
        
        if (useCustomColors) {
            // Используем переданные цвета с учетом прозрачности
            borderColor = hovered ? (customBorderColor | 0xFF000000) : (customBorderColor & 0x00FFFFFF | 0xDD000000);
            backgroundColorTop = hovered ? (customBackgroundTop | 0x80000000) : (customBackgroundTop & 0x00FFFFFF | 0x80000000);
            backgroundColorBottom = hovered ? (customBackgroundBottom | 0x80000000) : (customBackgroundBottom & 0x00FFFFFF | 0x80000000);
        } else {
            // Используем дефолтные цвета
            borderColor = hovered ? 0xFF4A90E2 : 0xFF3A7BC8;
            backgroundColorTop = hovered ? 0x804A90E2 : 0x803A7BC8;
            backgroundColorBottom = hovered ? 0x8028445F : 0x801F2F47;
        }
        
        // Тень кнопки
        int shadowColor = 0x40000000;
        int x = this.method_46426();
        int y = this.method_46427();
        int width = this.method_25368();
        int height = this.method_25364();
        
        // Если анимация активна, применяем прозрачность к цветам
        float alpha = isAnimating ? animationProgress : 1.0f;
        
        // Применяем прозрачность к тени
        int shadowAlpha = (int)(64 * alpha);
        context.method_25294(x + 1, y + 1, x + width + 1, y + height + 1, (shadowAlpha << 24) | (shadowColor & 0xFFFFFF));
        
        // Градиент фона с прозрачностью
        int gradientSteps = 4;
        for (int i = 0; i < gradientSteps; i++) {
            // 96 / gradientSteps is integer division done before scaling, so each band's alpha is
            // 24 × alpha, or 24 when fully shown.
            int stepAlpha = (int)((96 / gradientSteps) * alpha);
            int stepColor = i < gradientSteps / 2 ? 
                (backgroundColorTop & 0xFFFFFF) | (stepAlpha << 24) : 
                (backgroundColorBottom & 0xFFFFFF) | (stepAlpha << 24);
            int stepY = y + (height * i) / gradientSteps;
            // The height is taken from consecutive rounded boundaries so the bands always fill the
            // full height with no gap. For height 22 the boundaries are 0, 5, 11, 16 and 22,
            // giving bands of 5, 6, 5 and 6.
            int stepHeight = (y + (height * (i + 1)) / gradientSteps) - stepY;
            context.method_25294(x, stepY, x + width, stepY + stepHeight, stepColor);
        }
        
        // Основной фон с градиентом и прозрачностью
        int bgTopAlpha = (int)(128 * alpha);
        int bgBottomAlpha = (int)(128 * alpha);
        context.method_25294(x, y, x + width, y + height, 
            (bgTopAlpha << 24) | (backgroundColorTop & 0xFFFFFF));
        // The lower half is painted over the top color to split the fill into two tones.
        context.method_25294(x, y + height/2, x + width, y + height, 
            (bgBottomAlpha << 24) | (backgroundColorBottom & 0xFFFFFF));
        
        // Рамка
        context.method_25294(x, y, x + width, y + 2, borderColor); // Верх
        context.method_25294(x, y, x + 2, y + height, borderColor); // Лево
        context.method_25294(x + width - 2, y, x + width, y + height, borderColor); // Право
        context.method_25294(x, y + height - 2, x + width, y + height, borderColor); // Низ
        
        // Дополнительные эффекты при наведении с прозрачностью
        if (hovered) {
            // Внешнее свечение с прозрачностью
            int glowAlpha = (int)(64 * alpha);
            // The glow reuses the border RGB with a progress-scaled alpha.
            int glowBaseColor = useCustomColors ? (customBorderColor & 0x00FFFFFF) : 0x4A90E2;
            int glowColor = (glowAlpha << 24) | glowBaseColor;
            
            context.method_25294(x - 1, y - 1, x + width + 1, y, glowColor); // Свечение сверху
            context.method_25294(x - 1, y + height, x + width + 1, y + height + 1, glowColor); // Свечение снизу
            context.method_25294(x - 1, y - 1, x, y + height + 1, glowColor); // Свечение слева
            context.method_25294(x + width, y - 1, x + width + 1, y + height + 1, glowColor); // Свечение справа
        }
        
        // Текст
        int textColor = hovered ? 0xFFFFFFFF : 0xFFE0E0E0;
        class_2561 message = this.method_25369();
        if (message != null) {
            // Получаем текст рендерер
            class_310 client = class_310.method_1551();
            if (client != null) {
                class_327 textRenderer = client.field_1772;
                
                int textWidth = textRenderer.method_27525(message);
                int textX = x + (width - textWidth) / 2;
                // This centres an 8-pixel-tall line vertically.
                int textY = y + (height - 8) / 2;
                
                // Применяем прозрачность к тексту
                int textAlpha = (int)(255 * alpha);
                // The text alpha follows the animation progress, like the fills.
                textColor = (textAlpha << 24) | (textColor & 0xFFFFFF);
                
                // Рисуем текст с тенью для лучшей читаемости
                try {
                    // Пробуем первый вариант API
                    context.method_51439(textRenderer, message, textX, textY, textColor, true);
                } catch (NoSuchMethodError e1) {
                    // A NoSuchMethodError from the previous call moves on to the next drawing
                    // variant.
                    try {
                        // Пробуем другой вариант API
                        context.method_27535(textRenderer, message, textX, textY, textColor);
                    } catch (NoSuchMethodError e2) {
                        try {
                            // Пробуем через рефлексию другой метод
                            Method drawTextMethod = context.getClass().getMethod("drawTextWithShadow", 
                                class_327.class, class_2561.class, int.class, int.class, int.class);
                            drawTextMethod.invoke(context, textRenderer, message, textX, textY, textColor);
                        } catch (Exception e3) {
                            // Any exception in the reflective call leads to a further attempt with
                            // the shadowed draw.
                            try {
                                // Повторная попытка с тенью
                                context.method_51439(textRenderer, message, textX, textY, textColor, true);
                            } catch (Exception e4) {
                                // Если ничего не работает, пробуем без тени
                                try {
                                    // If this also throws, the exception is swallowed and the
                                    // button is drawn without text.
                                    context.method_51439(textRenderer, message, textX, textY, textColor, false);
                                } catch (Exception e5) {
                                    // Полный fallback - не рисуем текст (кнопка останется без надписи)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
