// Стенд-ин Minecraft: RegistryKeys.
package net.minecraft;

public class class_7887 {
}
