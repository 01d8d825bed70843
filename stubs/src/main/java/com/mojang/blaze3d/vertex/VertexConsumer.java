/*
 * Stand-in for Blaze3D's vertex sink (com.mojang.blaze3d.vertex.VertexConsumer), reduced to what the mod calls.
 */
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
}
