// Стенд-ин Minecraft: GameOptions; читает guiScale из options.txt папки игры (0 или нет файла = авто).
package net.minecraft;

import java.io.File;
import java.nio.file.Files;

public class class_315 {
    private final class_7172<Integer> guiScale = new class_7172<>(0);

    public class_315(File gameDir) {
        try {
            for (String line : Files.readAllLines(gameDir.toPath().resolve("options.txt"))) {
                if (line.startsWith("guiScale:")) guiScale.method_41748(Integer.parseInt(line.substring(9).trim()));
            }
        } catch (Exception ignored) {
        }
    }

    public class_7172<Integer> method_42474() {
        return guiScale;
    }
}
