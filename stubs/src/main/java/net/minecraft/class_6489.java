// Стенд-ин Minecraft: GameVersion.
package net.minecraft;

public interface class_6489 {
    String method_48019();
}
