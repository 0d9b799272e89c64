// Стенд-ин Minecraft: ConnectScreen.connect (подключение клиента к серверу из списка).
package net.minecraft;

public class class_412 {
    public static void method_36877(class_437 parent, class_310 client, class_639 address, class_642 info, boolean quickPlay, class_9112 cookies) {
        client.connect(parent, info);
    }
}
