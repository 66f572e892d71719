// Stand-in for Fabric Loader: the config folder and the loaded mods' metadata, set by the host.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

public class FabricLoader {
    private static FabricLoader instance;

    private final Path configDir;
    private final Map<String, String> modVersions;

    public FabricLoader(Path configDir, Map<String, String> modVersions) {
        this.configDir = configDir;
        this.modVersions = modVersions;
        instance = this;
    }

    /**
     * This is null until the host builds one, while Fabric Loader's instance always exists before
     * mods run.
     */
    public static FabricLoader getInstance() { return instance; }

    public Path getConfigDir() { return configDir; }

    public Optional<ModContainer> getModContainer(String id) {
        String version = modVersions.get(id);
        return version == null ? Optional.empty() : Optional.of(new ModContainer(new ModMetadata(id, new Version(version))));
    }

    /** A loaded mod. */
    public record ModContainer(ModMetadata metadata) {
        public ModMetadata getMetadata() { return metadata; }
    }

    /** A mod's id and version. */
    public record ModMetadata(String id, Version version) {
        public Version getVersion() { return version; }
    }

    /** A version as written in the mod's metadata. */
    public record Version(String friendlyString) {
        public String getFriendlyString() { return friendlyString; }
    }
}
