/*
 * Shows an update prompt with the new version and two buttons, and returns to the parent screen
 * whichever button is pressed. "Обновить" hands the URL and file name to
 * VlastUpdateManager.downloadAndReplaceAsync before switching back, and "Позже" only switches
 * back. Rendering draws the background once by itself and leaves the background override empty, so
 * the base render does not draw it a second time. Text goes through drawTextSafe, which tries
 * several drawing methods in turn.
 */
package valdarel.vlastconnect.client.ui;

import valdarel.vlastconnect.client.VlastUpdateManager;

import java.lang.reflect.Method;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class UpdateAvailableScreen extends class_437 {
    private final String newVersion;
    private final String downloadUrl;
    private final String filename;
    private final class_437 parent;

    /**
     * The title is fixed text; the three strings are only stored here and read later by the
     * buttons and by render.
     */
    public UpdateAvailableScreen(class_437 parent, String newVersion, String downloadUrl, String filename) {
        super(class_2561.method_43470("Доступна новая версия VlastConnect"));
        this.parent = parent;
        this.newVersion = newVersion;
        this.downloadUrl = downloadUrl;
        this.filename = filename;
    }

    @Override
    protected void method_25426() {
        // Two 150x20 buttons are centred as a pair with an 8 px gap; for a width of 400 the left
        // one spans 46–196 and the right one 204–354, both starting 10 px below the vertical
        // centre.
        int w = 150;
        int h = 20;
        int gap = 8;
        method_37063(class_4185.method_46430(class_2561.method_43470("Обновить"), b -> {
            // The download is started without waiting for it, and the screen switches away at
            // once; the null check skips the switch when the screen has no client reference.
            VlastUpdateManager.downloadAndReplaceAsync(downloadUrl, filename);
            if (this.field_22787 != null) this.field_22787.method_1507(parent);
        }).method_46434(this.field_22789 / 2 - w - gap / 2, this.field_22790 / 2 + 10, w, h).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Позже"), b -> {
            if (this.field_22787 != null) this.field_22787.method_1507(parent);
        }).method_46434(this.field_22789 / 2 + gap / 2, this.field_22790 / 2 + 10, w, h).method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Фон: при ошибке блюра рисуем простой затемнённый фон
        try {
            // Calls the parent class's background method directly, because this class's own
            // override is empty.
            super.method_25420(context, mouseX, mouseY, delta);
        } catch (IllegalStateException e) {
            // Only an IllegalStateException whose message mentions "blur" is replaced with a
            // semi-transparent black fill over the whole screen; any other exception is rethrown.
            if (e.getMessage() != null && e.getMessage().contains("blur")) {
                context.method_25294(0, 0, this.field_22789, this.field_22790, 0x80000000);
            } else {
                // если это другая ошибка — пробросим
                throw e;
            }
        }
        // Called after the background so that the added buttons are drawn on top of it.
        super.method_25394(context, mouseX, mouseY, delta);

        int x = this.field_22789 / 2;
        // The text block starts 30 px above the centre and the second line sits 12 px lower; for a
        // height of 240 the lines are at 90 and 102, above the buttons at 130.
        int y = this.field_22790 / 2 - 30;
        String line1 = "Доступна новая версия: " + newVersion;
        String line2 = "Нажмите 'Обновить' для скачивания. Перезапуск обязателен.";

        // Centres each line by subtracting half its measured width; a 120 px line on a 400 px
        // screen starts at x = 140.
        drawTextSafe(context, this.field_22793, class_2561.method_43470(line1), x - this.field_22793.method_1727(line1) / 2, y, 0xFFFFFF, false);
        y += 12;
        drawTextSafe(context, this.field_22793, class_2561.method_43470(line2), x - this.field_22793.method_1727(line2) / 2, y, 0xAAAAAA, false);
    }

    /**
     * Совместимый рендер текста: при отсутствии основного метода пробует запасные варианты, в том числе через рефлексию
     */
    private static void drawTextSafe(class_332 context, class_327 textRenderer, class_2561 text, int x, int y, int color, boolean shadow) {
        // Only a NoSuchMethodError from this first call leads to the fallbacks; any other
        // exception propagates to render.
        try {
            context.method_51439(textRenderer, text, x, y, color, shadow);
        } catch (NoSuchMethodError noSuchMethod) {
            try {
                if (shadow) {
                    context.method_27535(textRenderer, text, x, y, color);
                } else {
                    // пробуем drawText(TextRenderer, Text, int, int, int) через рефлексию
                    try {
                        // The reflective drawText lookup needs that exact five-parameter
                        // signature; any lookup or invoke exception falls back to method_27535.
                        Method m = context.getClass().getMethod("drawText", class_327.class, class_2561.class, int.class, int.class, int.class);
                        m.invoke(context, textRenderer, text, x, y, color);
                    } catch (Exception ignored) {
                        context.method_27535(textRenderer, text, x, y, color);
                    }
                }
            } catch (NoSuchMethodError fallbackMissing) {
                // Reached only when method_27535 is itself missing; it scans the public methods
                // whose names contain "drawText". A candidate whose parameters do not match the
                // five arguments throws on invoke and is skipped.
                try {
                    // пробуем по имени метода, содержащему "drawText"
                    for (Method candidate : context.getClass().getMethods()) {
                        if (candidate.getName().contains("drawText") && candidate.getParameterCount() >= 5) {
                            try {
                                candidate.invoke(context, textRenderer, text, x, y, color);
                                return;
                            } catch (Exception ignored) {}
                        }
                    }
                    // When no candidate succeeds, the line is simply not drawn; render continues
                    // normally.
                    System.err.println("[VlastConnect] Не удалось найти совместимый метод рендеринга текста");
                    return;
                } catch (Exception reflectionError) {
                    // если всё ещё не получилось — логируем и возвращаемся
                    System.err.println("[VlastConnect] Критическая ошибка рендеринга текста: " + reflectionError.getMessage());
                    return;
                }
            }
        }

    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // Фон уже нарисован в method_25394; базовый render вызывает этот метод ещё раз, а второй блюр за кадр бросает исключение
    }
}
