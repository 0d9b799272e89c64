// Стенд-ин Minecraft: CustomModelDataComponent.
package net.minecraft;

public final class class_9280 {
    final int value;

    public class_9280(int value) {
        this.value = value;
    }
}
