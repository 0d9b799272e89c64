// Стенд-ин Minecraft: ProgressScreen (стенд-ин его не открывает).
package net.minecraft;

public class class_424 extends class_437 {
    public class_424() {
        super(class_2561.method_43473());
    }
}
