// Stand-in for the host's ResourceManager: written from luna_npc's calls, not the real interface.
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/** Finds resource files by id. */
public interface ResourceManager {
    Optional<Resource> getResource(Identifier id);

    /** Stand-in only: resources on the classpath under root/<namespace>/<path> (root "assets" or "data"). */
    static ResourceManager ofClasspath(String root) {
        return id -> {
            URL url = ResourceManager.class.getClassLoader().getResource(root + "/" + id.getNamespace() + "/" + id.getPath());
            return url == null ? Optional.empty() : Optional.of(new Resource(url));
        };
    }
}
