// Стенд-ин Minecraft: ResourcePackProfile (id и имя пакета).
package net.minecraft;

public record class_3288(String method_14463, class_2561 method_14457) {
}
