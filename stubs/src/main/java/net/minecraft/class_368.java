// Стенд-ин Minecraft: Toast.
package net.minecraft;

public interface class_368 {
}
