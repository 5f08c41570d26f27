package net.syredor.luna_npc.client.render;

import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

/** Render state for {@link NpcRenderer}: the humanoid fields plus the model selection. */
public class NpcRenderState extends HumanoidRenderState {
    /** Model category id and model id chosen for this NPC. */
    public String modelType = "player";
    /**
     * These defaults match the renderer's final "player/steve" fallback.
     */
    public String modelId = "steve";

    /** Per-limb scales, applied to the rig on every render. */
    public float headScale = 1f;
    public float bodyScale = 1f;
    public float leftArmScale = 1f;
    public float rightArmScale = 1f;
    public float leftLegScale = 1f;
    public float rightLegScale = 1f;

    /** Combat flag extracted from the entity; drives the zombie-style arm pose. */
    public boolean aggressive;
    /** Swing ticks remaining after a melee attack (0 = not swinging). */
    public float attackTicksRemaining;
}
