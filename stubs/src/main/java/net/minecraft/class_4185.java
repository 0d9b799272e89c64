// Стенд-ин Minecraft: ButtonWidget с построителем; нажатие мышью, Enter или пробелом.
package net.minecraft;

import org.lwjgl.glfw.GLFW;

public class class_4185 extends class_339 {
    public static final class_7841 field_40754 = supplier -> supplier.get();
    private final class_4241 onPress;

    /**
     * The narration argument is ignored; the game stores it for narration.
     */
    protected class_4185(int x, int y, int width, int height, class_2561 message, class_4241 onPress, class_7841 narration) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public static class_7840 method_46430(class_2561 message, class_4241 onPress) {
        return new class_7840(message, onPress);
    }

    public void method_25306() {
        onPress.onPress(this);
    }

    @Override
    public void method_25348(double mouseX, double mouseY) {
        method_25306();
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!field_22763 || !field_22764 || !method_25370()) return false;
        if (keyCode != GLFW.GLFW_KEY_ENTER && keyCode != GLFW.GLFW_KEY_SPACE && keyCode != GLFW.GLFW_KEY_KP_ENTER) return false;
        method_25306();
        return true;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int x = method_46426(), y = method_46427(), w = method_25368(), h = method_25364();
        int face = !field_22763 ? 0xFF3A3A3A : method_25367() ? 0xFF8A8AC0 : 0xFF6E6E6E;
        // Flat rectangles stand in for the game's button sprites.
        context.method_25294(x, y, x + w, y + h, 0xFF000000);
        context.method_25294(x + 1, y + 1, x + w - 1, y + h - 1, face);
        class_327 tr = class_310.method_1551().field_1772;
        // Too-wide labels shrink to their first letter; the game scrolls the full label instead.
        class_2561 label = tr.method_27525(method_25369()) > w - 4 ? class_2561.method_43470(method_25369().getString().substring(0, 1)) : method_25369();
        context.method_27534(tr, label, x + w / 2, y + (h - 8) / 2, field_22763 ? 0xFFFFFF : 0xA0A0A0);
    }

    public interface class_7841 {
        class_2561 createNarrationMessage(java.util.function.Supplier<class_2561> textSupplier);
    }

    public interface class_4241 {
        void onPress(class_4185 button);
    }

    public static class class_7840 {
        private final class_2561 message;
        private final class_4241 onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        class_7840(class_2561 message, class_4241 onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public class_7840 method_46434(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public class_4185 method_46431() {
            return new class_4185(x, y, width, height, message, onPress, field_40754);
        }
    }
}
