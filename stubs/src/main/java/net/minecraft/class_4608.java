// Стенд-ин Minecraft: OverlayTexture.
package net.minecraft;

public class class_4608 {
    public static final int field_21444 = 0xA0000;
}
