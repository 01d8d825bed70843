/*
 * Stand-in for Blaze3D's matrix stack (com.mojang.blaze3d.vertex.PoseStack), reduced to what the mod calls.
 */
package com.mojang.blaze3d.vertex;

public class PoseStack {
    public static final class Pose {
    }
}
