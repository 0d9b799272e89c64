// Стенд-ин Minecraft: ChatScreen, простая строка чата (Enter отправляет, Esc закрывает).
package net.minecraft;

import org.lwjgl.glfw.GLFW;

public class class_408 extends class_437 {
    private final String originalChatText;
    protected class_342 field_2382;

    public class_408(String originalChatText) {
        super(class_2561.method_43471("chat_screen.title"));
        this.originalChatText = originalChatText;
    }

    @Override
    protected void method_25426() {
        field_2382 = new class_342(field_22793, 2, field_22790 - 14, field_22789 - 4, 12, class_2561.method_43471("chat.editBox"));
        field_2382.method_1880(256);
        field_2382.method_1852(originalChatText);
        method_37063(field_2382);
        method_25395(field_2382);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            // Only trims the ends; the game also collapses inner whitespace and adds the line to
            // sent-message history.
            String line = field_2382.method_1882().trim();
            field_22787.method_1507(null);
            if (!line.isEmpty()) field_22787.sendChat(line);
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
    }
}
