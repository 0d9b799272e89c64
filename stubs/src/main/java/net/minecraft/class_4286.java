// Стенд-ин Minecraft: CheckboxWidget с построителем; клик переключает и зовёт слушателя.
package net.minecraft;

public class class_4286 extends class_339 {
    private boolean checked;
    private final class_9025 callback;

    private class_4286(int x, int y, class_2561 message, class_327 textRenderer, boolean checked, class_9025 callback) {
        super(x, y, 17 + textRenderer.method_27525(message) + 4, 17, message);
        this.checked = checked;
        this.callback = callback;
    }

    public static class_8934 method_54787(class_2561 message, class_327 textRenderer) {
        return new class_8934(message, textRenderer);
    }

    public boolean method_20372() {
        return checked;
    }

    @Override
    public void method_25348(double mouseX, double mouseY) {
        checked = !checked;
        if (callback != null) callback.onValueChange(this, checked);
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int x = method_46426(), y = method_46427();
        // Plain filled squares stand in here for Minecraft's checkbox sprites: a grey border with
        // a green fill when checked and a dark fill otherwise.
        context.method_25294(x, y, x + 17, y + 17, 0xFFA0A0A0);
        context.method_25294(x + 1, y + 1, x + 16, y + 16, checked ? 0xFF40A040 : 0xFF202020);
        context.method_27535(class_310.method_1551().field_1772, method_25369(), x + 21, y + 5, 0xE0E0E0);
    }

    public interface class_9025 {
        void onValueChange(class_4286 checkbox, boolean checked);
    }

    public static class class_8934 {
        private final class_2561 message;
        private final class_327 textRenderer;
        private int x;
        private int y;
        private boolean checked;
        private class_9025 callback;

        class_8934(class_2561 message, class_327 textRenderer) {
            this.message = message;
            this.textRenderer = textRenderer;
        }

        public class_8934 method_54789(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public class_8934 method_54794(boolean checked) {
            this.checked = checked;
            return this;
        }

        public class_8934 method_54791(class_9025 callback) {
            this.callback = callback;
            return this;
        }

        public class_4286 method_54788() {
            return new class_4286(x, y, message, textRenderer, checked, callback);
        }
    }
}
