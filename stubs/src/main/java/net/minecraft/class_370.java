// Стенд-ин Minecraft: SystemToast (заголовок и текст).
package net.minecraft;

public record class_370(class_9037 type, class_2561 title, class_2561 description) implements class_368 {
    public static void method_27024(class_374 manager, class_9037 type, class_2561 title, class_2561 description) {
        manager.method_1999(new class_370(type, title, description));
    }

    public static class class_9037 {
        public static final class_9037 field_47588 = new class_9037();
    }
}
