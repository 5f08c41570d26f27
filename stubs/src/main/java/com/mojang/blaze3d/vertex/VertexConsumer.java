// Stand-in for the host's VertexConsumer: written from luna_npc's calls, not the real class.
package com.mojang.blaze3d.vertex;

/** Takes the vertices a geometry callback emits; the stand-in draws none of them. */
public interface VertexConsumer {
    VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z);

    VertexConsumer setLineWidth(float width);
}
