// Стенд-ин Minecraft: UnbreakableComponent.
package net.minecraft;

public final class class_9300 {
    final boolean showInTooltip;

    public class_9300(boolean showInTooltip) {
        this.showInTooltip = showInTooltip;
    }
}
