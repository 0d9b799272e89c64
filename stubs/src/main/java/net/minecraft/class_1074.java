// Стенд-ин Minecraft: I18n (перевод ключа с аргументами).
package net.minecraft;

public class class_1074 {
    public static String method_4662(String key, Object... args) {
        return class_2561.method_43469(key, args).getString();
    }
}
