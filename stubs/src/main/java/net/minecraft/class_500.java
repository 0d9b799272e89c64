// Стенд-ин Minecraft: MultiplayerScreen; кнопка на каждый сервер из servers.dat (подключение) и «Назад».
package net.minecraft;

public class class_500 extends class_437 {
    private final class_437 parent;

    public class_500(class_437 parent) {
        super(class_2561.method_43471("multiplayer.title"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        class_641 list = new class_641(field_22787);
        list.method_2981();
        // One button per server connects on click; the game shows a scrollable, pinged server list
        // instead.
        for (int i = 0; i < list.method_2984(); i++) {
            class_642 server = list.method_2982(i);
            method_37063(class_4185.method_46430(class_2561.method_43470(server.field_3752 + " (" + server.field_3761 + ")"), b -> field_22787.connect(this, server))
                    .method_46434(field_22789 / 2 - 150, 32 + i * 24, 300, 20).method_46431());
        }
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.back"), b -> field_22787.method_1507(parent))
                .method_46434(field_22789 / 2 - 100, field_22790 - 28, 200, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_27534(field_22793, field_22785, field_22789 / 2, 12, 0xFFFFFF);
    }
}
