// Стенд-ин Minecraft: DisconnectedScreen (заголовок, причина и кнопка «В главное меню»).
package net.minecraft;

public class class_419 extends class_437 {
    private final class_437 parent;
    private final class_2561 reason;

    public class_419(class_437 parent, class_2561 title, class_2561 reason) {
        super(title);
        this.parent = parent;
        this.reason = reason;
    }

    @Override
    protected void method_25426() {
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.toTitle"), b -> field_22787.method_1507(parent))
                .method_46434(field_22789 / 2 - 100, field_22790 / 2 + 30, 200, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_27534(field_22793, field_22785, field_22789 / 2, field_22790 / 2 - 30, 0xAAAAAA);
        // The reason is drawn as one centered line; the game wraps long reasons.
        context.method_27534(field_22793, reason, field_22789 / 2, field_22790 / 2 - 10, 0xFFFFFF);
    }

    @Override
    public boolean method_25422() {
        return false;
    }
}
