/*
 * Downloads, lists, renames and deletes NPC skins, with download results arriving asynchronously
 * through a CompletableFuture.
 */
package net.syredor.luna_npc.api;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public interface SkinRegistry {

    default CompletableFuture<NpcSkinResult> download(String playerNameOrUrl) {
        // Passes null for both the name and the arms, leaving them to the three-argument download.
        return download(playerNameOrUrl, null, null);
    }

    CompletableFuture<NpcSkinResult> download(String playerNameOrUrl, String name, NpcSkinArms arms);

    List<NpcSkin> all();

    Optional<NpcSkin> byId(String id);

    Optional<NpcSkin> byName(String name);

    Optional<NpcSkinFailure> rename(String id, String newName);

    Optional<NpcSkinFailure> setArms(String id, NpcSkinArms arms);

    boolean delete(String id);
}
