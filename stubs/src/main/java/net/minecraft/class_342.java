// Стенд-ин Minecraft: TextFieldWidget (ввод символов, Backspace, слушатель изменений).
package net.minecraft;

import org.lwjgl.glfw.GLFW;

import java.util.function.Consumer;

public class class_342 extends class_339 {
    private final class_327 textRenderer;
    private String text = "";
    private int maxLength = 32;
    private Consumer<String> changedListener;
    private class_2561 placeholder;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
        this.textRenderer = textRenderer;
    }

    public String method_1882() {
        return text;
    }

    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (changedListener != null) changedListener.accept(this.text);
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) method_1852(text);
    }

    public void method_47404(class_2561 placeholder) {
        this.placeholder = placeholder;
    }

    public void method_1863(Consumer<String> listener) {
        this.changedListener = listener;
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (!field_22764 || !method_25370() || chr < ' ' || chr == 127 || chr == '§') return false;
        if (text.length() < maxLength) method_1852(text + chr);
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!field_22764 || !method_25370()) return false;
        // There is no cursor or selection: Backspace always removes the last character, and keys
        // such as Delete or the arrows do nothing, unlike the game.
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
            if (!text.isEmpty()) method_1852(text.substring(0, text.length() - 1));
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        boolean inside = method_25405(mouseX, mouseY);
        method_25365(inside);
        return inside;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int x = method_46426(), y = method_46427(), w = method_25368(), h = method_25364();
        context.method_25294(x, y, x + w, y + h, method_25370() ? 0xFFFFFFFF : 0xFFA0A0A0);
        context.method_25294(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF000000);
        if (text.isEmpty() && !method_25370() && placeholder != null) {
            context.method_25303(textRenderer, placeholder.getString(), x + 4, y + (h - 8) / 2, 0x707070);
            return;
        }
        // The underscore shows steadily while focused; the game blinks its cursor.
        String shown = text + (method_25370() ? "_" : "");
        while (shown.length() > 1 && textRenderer.method_1727(shown) > w - 8) shown = shown.substring(1);
        context.method_25303(textRenderer, shown, x + 4, y + (h - 8) / 2, 0xE0E0E0);
    }
}
