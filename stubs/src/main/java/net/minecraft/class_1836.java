// Стенд-ин Minecraft: TooltipType (обычная или расширенная подсказка).
package net.minecraft;

public interface class_1836 {
    class_1836 BASIC = new class_1836() {
    };
}
