// Стенд-ин Minecraft: ClientLoginNetworkHandler.
package net.minecraft;

public class class_635 {
}
