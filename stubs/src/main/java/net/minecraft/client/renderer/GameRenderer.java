// Stand-in for the host's GameRenderer: written from luna_npc's calls, not the real class.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

/** Keeps the main camera; renders nothing. */
public class GameRenderer {
    private final Camera mainCamera;

    public GameRenderer(Camera mainCamera) {
        this.mainCamera = mainCamera;
    }

    public GameRenderer() {
        this(new Camera());
    }

    public Camera mainCamera() {
        return mainCamera;
    }
}
