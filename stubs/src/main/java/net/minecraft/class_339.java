// Стенд-ин Minecraft: ClickableWidget (положение, размер, надпись, active/visible, клик левой кнопкой).
package net.minecraft;

public abstract class class_339 implements class_4068, class_364 {
    private int x;
    private int y;
    private int width;
    private int height;
    private class_2561 message;
    public boolean field_22763 = true;
    public boolean field_22764 = true;
    protected boolean field_22762;
    private boolean focused;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int method_46426() {
        return x;
    }

    public int method_46427() {
        return y;
    }

    public int method_25368() {
        return width;
    }

    public int method_25364() {
        return height;
    }

    public void method_46421(int x) {
        this.x = x;
    }

    public void method_46419(int y) {
        this.y = y;
    }

    public void method_25358(int width) {
        this.width = width;
    }

    public void method_53533(int height) {
        this.height = height;
    }

    public class_2561 method_25369() {
        return message;
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    public boolean method_25367() {
        return field_22762;
    }

    public boolean method_49606() {
        return field_22762 || focused;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (!field_22764) return;
        field_22762 = method_25405(mouseX, mouseY);
        // No widget tooltip is shown after drawing, unlike the game, which renders a set tooltip
        // here.
        method_48579(context, mouseX, mouseY, delta);
    }

    protected abstract void method_48579(class_332 context, int mouseX, int mouseY, float delta);

    public void method_25348(double mouseX, double mouseY) {
    }

    protected void method_47399(class_6382 builder) {
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (!field_22763 || !field_22764 || button != 0 || !method_25405(mouseX, mouseY)) return false;
        // No click sound plays here, while the game plays the button press sound before this call.
        method_25348(mouseX, mouseY);
        return true;
    }

    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        return field_22764 && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    @Override
    public void method_25365(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean method_25370() {
        return focused;
    }
}
