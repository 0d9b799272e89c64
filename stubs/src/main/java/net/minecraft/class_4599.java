// Стенд-ин Minecraft: BufferBuilderStorage; вершины сущностей рисуются в текущий кадр клиента.
package net.minecraft;

public class class_4599 {
    private final class_310 client;

    public class_4599(class_310 client) {
        this.client = client;
    }

    public class_4597.class_4598 method_23000() {
        return new class_4597.class_4598(client.frameGraphics());
    }
}
