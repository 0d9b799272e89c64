// Стенд-ин Fabric API: генератор данных мода; createPack() заводит пакет в папке вывода.
package net.fabricmc.fabric.api.datagen.v1;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class FabricDataGenerator {
    private final String modId;
    private final Path outputDir;
    public final List<Pack> packs = new ArrayList<>();

    public FabricDataGenerator(String modId, Path outputDir) {
        this.modId = modId;
        this.outputDir = outputDir;
    }

    public Pack createPack() {
        try {
            Files.createDirectories(outputDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Pack pack = new Pack(outputDir);
        packs.add(pack);
        System.out.println("[Datagen] " + modId + ": пакет создан в " + outputDir);
        return pack;
    }

    /**
     * Holds only the path; Fabric API's Pack also takes data providers through addProvider.
     */
    public record Pack(Path outputDir) {
    }
}
