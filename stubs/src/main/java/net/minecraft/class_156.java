// Стенд-ин Minecraft: Util.getOperatingSystem().open (здесь печатает, что открыл бы).
package net.minecraft;

import java.io.File;

public class class_156 {
    private static final class_158 OS = new class_158();

    public static class_158 method_668() {
        return OS;
    }

    public static class class_158 {
        /**
         * Prints the path instead of opening the file as vanilla does.
         */
        public void method_672(File file) {
            System.out.println("[Util] Открыть: " + file.getAbsolutePath());
        }
    }
}
