/*
 * Confirmation screen that draws its parent under a translucent layer, asks whether to delete
 * skinName, and offers "Да" and "Нет" buttons. "Да" runs onConfirm and then passes parent to
 * class_310.method_1551().method_1507. "Нет" and the timeout make only that switch. The countdown
 * is checked by wall-clock time inside the drawing method, so it moves only while frames are
 * drawn.
 */
package valdarel.vlastskin.client.gui;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class DeleteConfirmScreen extends class_437 {
    private final class_437 parent;
    private final String skinName;
    private final Runnable onConfirm;

    private class_4185 yesButton;
    private class_4185 noButton;

    /**
     * Seconds left before the screen cancels itself, and shown in the "Нет" label, starting at
     * "Нет (10)".
     */
    private int countdown = 10;
    /**
     * Time in milliseconds of the last countdown step, and compared against the current time on
     * each frame.
     */
    private long lastTick = 0;

    public DeleteConfirmScreen(class_437 parent, String skinName, Runnable onConfirm) {
        super(class_2561.method_43470("Подтверждение удаления"));
        this.parent = parent;
        this.skinName = skinName;
        this.onConfirm = onConfirm;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        int centerX = this.field_22789 / 2;
        int centerY = this.field_22790 / 2;

        yesButton = class_4185.method_46430(class_2561.method_43470("Да"), b -> confirmDelete())
                .method_46434(centerX - 60, centerY + 60, 50, 20).method_46431();
        this.method_37063(yesButton);

        noButton = class_4185.method_46430(class_2561.method_43470("Нет (" + countdown + ")"), b -> cancelDelete())
                .method_46434(centerX + 10, centerY + 60, 50, 20).method_46431();
        this.method_37063(noButton);

        // Starts the one-second interval from the moment the buttons are built, while countdown
        // keeps its current value.
        lastTick = System.currentTimeMillis();
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // The parent is drawn first so that the translucent fill below sits over it.
        if (parent != null) {
            // Используем -1, -1 для курсора, чтобы на заднем фоне не отрисовывался hover-эффект
            parent.method_25394(context, -1, -1, delta);
        }
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0x80000000);

        long currentTime = System.currentTimeMillis();
        // Takes at most one step per frame: if 2.5 seconds have passed, countdown drops by one and
        // lastTick jumps to now.
        if (currentTime - lastTick >= 1000) {
            countdown--;
            lastTick = currentTime;
            // When the count goes from 1 to 0, the screen cancels, and the return skips drawing
            // the rest of this frame.
            if (countdown <= 0) {
                cancelDelete();
                return;
            }
            noButton.method_25355(class_2561.method_43470("Нет (" + countdown + ")"));
        }

        // Widgets are drawn after the fill so that the buttons appear above the darkened parent.
        super.method_25394(context, mouseX, mouseY, delta);

        int centerY = this.field_22790 / 2;
        String title = "ПОДТВЕРЖДЕНИЕ УДАЛЕНИЯ";
        int tw = field_22793.method_1727(title);
        // Centers the text horizontally: for a width of 400 and a text width of 100, x is 150.
        context.method_25303(field_22793, title, (this.field_22789 - tw) / 2, centerY - 30, 0xFFFFFFFF);

        String question = "Вы точно хотите удалить скин \"" + skinName + "\"?";
        int qw = field_22793.method_1727(question);
        context.method_25303(field_22793, question, (this.field_22789 - qw) / 2, centerY - 5, 0xFFFFFFFF);

        String warning = "Это действие нельзя отменить!";
        int ww = field_22793.method_1727(warning);
        context.method_25303(field_22793, warning, (this.field_22789 - ww) / 2, centerY + 20, 0xFFFF6666);
    }

    private void confirmDelete() {
        // onConfirm is optional, and the switch back to parent happens either way.
        if (onConfirm != null) onConfirm.run();
        class_310.method_1551().method_1507(parent);
    }

    private void cancelDelete() {
        class_310.method_1551().method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
