// Стенд-ин Minecraft: TooltipData (данные для картинки в подсказке предмета).
package net.minecraft;

public interface class_5632 {
}
