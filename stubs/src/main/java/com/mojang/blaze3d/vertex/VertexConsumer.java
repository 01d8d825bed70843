/*
 * Stand-in for Blaze3D's vertex sink (com.mojang.blaze3d.vertex.VertexConsumer): a vertex is started
 * by addVertex and its attributes are set by the calls chained after it.
 */
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    /** Starts a vertex at (x, y, z) transformed by the pose. */
    VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z);

    VertexConsumer setColor(int argb);

    /** The normal (x, y, z) turned by the pose's normal matrix. */
    VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z);

    VertexConsumer setLineWidth(float width);
}
