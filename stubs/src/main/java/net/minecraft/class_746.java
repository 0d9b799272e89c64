// Стенд-ин Minecraft: ClientPlayerEntity (игрок этого клиента в мире).
package net.minecraft;

public class class_746 extends class_742 {
    public class_746(String name) {
        super(name);
    }

    /** Сообщение игроку в чат (overlay — над хотбаром, здесь тоже в чат). */
    public void method_7353(class_2561 message, boolean overlay) {
        class_310.method_1551().addChatLine(message.getString());
    }
}
