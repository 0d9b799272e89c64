// Стенд-ин Minecraft: Style (цвет и начертание части текста).
package net.minecraft;

public record class_2583(class_5251 color, boolean bold, boolean italic, boolean underlined, boolean strikethrough, boolean obfuscated) {
    public static final class_2583 field_24360 = new class_2583(null, false, false, false, false, false);

    public class_2583 method_27703(class_5251 color) {
        return new class_2583(color, bold, italic, underlined, strikethrough, obfuscated);
    }

    public class_2583 method_10977(class_124 formatting) {
        // Only the colour changes here, whereas in Minecraft a style code such as bold sets its
        // flag and reset gives the empty style.
        return method_27703(class_5251.method_27717(formatting.color));
    }

    public class_2583 method_10982(boolean value) {
        return new class_2583(color, value, italic, underlined, strikethrough, obfuscated);
    }

    public class_2583 method_10978(boolean value) {
        return new class_2583(color, bold, value, underlined, strikethrough, obfuscated);
    }

    public class_2583 method_30938(boolean value) {
        return new class_2583(color, bold, italic, value, strikethrough, obfuscated);
    }

    public class_2583 method_36140(boolean value) {
        return new class_2583(color, bold, italic, underlined, value, obfuscated);
    }

    public class_2583 method_36141(boolean value) {
        return new class_2583(color, bold, italic, underlined, strikethrough, value);
    }
}
