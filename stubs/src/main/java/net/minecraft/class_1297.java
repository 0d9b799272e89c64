// Стенд-ин Minecraft: Entity (имя и UUID).
package net.minecraft;

import java.util.UUID;

public class class_1297 {
    private final class_2561 name;
    private final UUID uuid;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;

    public class_1297(String name, UUID uuid) {
        this.name = class_2561.method_43470(name);
        this.uuid = uuid;
    }

    public class_2561 method_5477() {
        return name;
    }

    public UUID method_5667() {
        return uuid;
    }

    /**
     * Always true here, whereas a vanilla Entity reports false once it has been removed.
     */
    public boolean method_5805() {
        return true;
    }

    public double method_23317() {
        return x;
    }

    public double method_23318() {
        return y;
    }

    public double method_23321() {
        return z;
    }

    public void method_5808(double x, double y, double z, float yaw, float pitch) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public float method_36454() {
        return yaw;
    }

    public float method_36455() {
        return pitch;
    }

    public void method_36456(float yaw) {
        this.yaw = yaw;
    }

    public void method_36457(float pitch) {
        this.pitch = pitch;
    }
}
