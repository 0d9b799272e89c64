// Стенд-ин Fabric Loader: установленный мод (метаданные и откуда загружен).
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.List;

/**
 * Fabric's ModContainer is an interface with more members; here it is a record that carries only
 * metadata and origin.
 */
public record ModContainer(ModMetadata getMetadata, ModOrigin getOrigin) {
    public interface ModMetadata {
        String getId();

        String getName();

        Version getVersion();
    }

    public interface Version {
        String getFriendlyString();
    }

    public record ModOrigin(List<Path> getPaths) {
    }

    static ModContainer of(String id, String name, String version, Path origin) {
        ModMetadata metadata = new ModMetadata() {
            public String getId() {
                return id;
            }

            public String getName() {
                return name;
            }

            public Version getVersion() {
                return () -> version;
            }
        };
        return new ModContainer(metadata, new ModOrigin(List.of(origin)));
    }
}
