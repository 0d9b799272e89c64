// Стенд-ин Minecraft: Enchantment.
package net.minecraft;

public class class_1887 {
}
