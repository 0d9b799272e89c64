// Стенд-ин Minecraft: ServerAddress (хост и порт из строки адреса, порт по умолчанию 25565).
package net.minecraft;

public record class_639(String method_2952, int method_2954) {
    public static class_639 method_2950(String address) {
        int colon = address.lastIndexOf(':');
        if (colon > 0) {
            try {
                return new class_639(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
            } catch (NumberFormatException ignored) {
            }
        }
        return new class_639(address, 25565);
    }
}
