// Стенд-ин Minecraft: CommandRegistryAccess (реестры для аргументов команд; командам Vlast не нужны).
package net.minecraft;

public interface class_7157 {
}
