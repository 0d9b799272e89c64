// Стенд-ин Minecraft: SharedConstants (версия игры).
package net.minecraft;

public class class_155 {
    public static class_6489 method_16673() {
        // A fixed value; the game reports its actual version.
        return () -> "1.21";
    }
}
