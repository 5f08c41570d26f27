// Stand-in for the host's CameraRenderState: written from luna_npc's calls, not the real class.
package net.minecraft.client.renderer.state.level;

/** The camera's state for one frame; the mod only passes it along. */
public class CameraRenderState {
}
