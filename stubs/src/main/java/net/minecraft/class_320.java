// Стенд-ин Minecraft: Session (имя игрока из --username).
package net.minecraft;

public class class_320 {
    private final String username;

    public class_320(String username) {
        this.username = username;
    }

    public String method_1676() {
        return username;
    }

    public java.util.UUID method_44717() {
        // Derived from the name here, while Minecraft keeps the UUID passed to its constructor.
        return class_1657.offlineUuid(username);
    }
}
