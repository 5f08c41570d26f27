// Stand-in for the host's RenderPipeline: written from luna_npc's calls, not the real class.
package com.mojang.blaze3d.pipeline;

/** A named drawing pipeline; the stand-in only keeps its name. */
public class RenderPipeline {
    private final String name;

    public RenderPipeline(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
