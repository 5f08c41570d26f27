// Stand-in for Fabric API's FabricDataGenerator: written from luna_npc's calls, not the real class.
package net.fabricmc.fabric.api.datagen.v1;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Collects the packs a data generator asks for; the stand-in generates no files. */
public final class FabricDataGenerator {
    private final Path outputDir;
    private final List<Pack> packs = new ArrayList<>();

    public FabricDataGenerator(Path outputDir) {
        this.outputDir = outputDir;
    }

    public Pack createPack() {
        Pack pack = new Pack(outputDir);
        packs.add(pack);
        return pack;
    }

    public List<Pack> packs() {
        return Collections.unmodifiableList(packs);
    }

    /** One pack of generated data. */
    public static final class Pack {
        private final Path outputDir;

        Pack(Path outputDir) {
            this.outputDir = outputDir;
        }

        public Path outputDir() {
            return outputDir;
        }
    }
}
