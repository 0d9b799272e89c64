// Стенд-ин Minecraft: EntityAttribute.
package net.minecraft;

public record class_1320(class_2960 id) {
}
