/*
 * Screen with a text field filled in with defaultName and two buttons, Save and Cancel. Save trims
 * the input; an empty result is logged and the screen stays open, otherwise the name goes to
 * onSubmit and parent is passed to class_310.method_1551().method_1507. Cancel makes only that
 * switch. The drawing method draws the background itself with a plain fill as fallback, and
 * method_25420 is overridden as empty so the background is not drawn a second time.
 */
package valdarel.vlastskin.client.gui;

import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class GalleryNameScreen extends class_437 {
    private final class_437 parent;
    private final Consumer<String> onSubmit;
    private class_342 nameField;
    private final String defaultName;

    public GalleryNameScreen(class_437 parent, String defaultName, Consumer<String> onSubmit) {
        super(class_2561.method_43470("Название скина"));
        this.parent = parent;
        this.onSubmit = onSubmit;
        this.defaultName = defaultName;
    }

    @Override
    protected void method_25426() {
        int centerX = this.field_22789 / 2;
        int centerY = this.field_22790 / 2;

        // The field is at most 240 wide and keeps 20 on each side: with a width of 200, fieldW is
        // 160 and the field starts at centerX - 80.
        int fieldW = Math.min(240, this.field_22789 - 40);
        nameField = new class_342(this.field_22793, centerX - fieldW / 2, centerY - 10, fieldW, 20,
                class_2561.method_43470("Введите название"));
        // A null defaultName leaves the field empty.
        if (defaultName != null) nameField.method_1852(defaultName);
        this.method_37063(nameField);

        int btnW = 90;
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Сохранить"), b -> {
            // Whitespace-only input becomes empty and is rejected. A non-empty name is passed on
            // trimmed, and its uniqueness is not checked here.
            String name = nameField.method_1882().trim();
            if (name.isEmpty()) {
                System.err.println("[VlastSkin Gallery] Пустое имя — введите название для скина");
                return;
            }
            // onSubmit runs before the switch to parent.
            if (onSubmit != null) onSubmit.accept(name);
            class_310.method_1551().method_1507(parent);
        }).method_46434(centerX - btnW - 6, centerY + 18, btnW, 20).method_46431());

        // Both buttons are 90 wide and sit 6 to either side of centerX, at the same height.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Отмена"), b -> {
            class_310.method_1551().method_1507(parent);
        }).method_46434(centerX + 6, centerY + 18, btnW, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        try {
            // Calls the superclass method directly, because this class's own method_25420 does
            // nothing.
            super.method_25420(context, mouseX, mouseY, delta);
        } catch (IllegalStateException e) {
            // Only an IllegalStateException whose message contains "blur" is replaced by the fill;
            // any other exception is rethrown.
            if (e.getMessage() != null && e.getMessage().contains("blur")) {
                // Fallback: если блюр за этот кадр отрисовать нельзя, просто заливаем цветом
                context.method_25294(0, 0, this.field_22789, this.field_22790, 0x80000000);
            } else {
                throw e;
            }
        }
        super.method_25394(context, mouseX, mouseY, delta);
        int centerX = this.field_22789 / 2;
        // The heading sits 36 above center, which is 26 above the top of the name field.
        context.method_27534(this.field_22793, class_2561.method_43470("Добавить в галерею"), centerX,
                this.field_22790 / 2 - 36, 0xFFFFFF);
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // Фон уже нарисован в method_25394; базовый render вызывает этот метод ещё раз, а второй блюр за кадр бросает исключение
    }
}
