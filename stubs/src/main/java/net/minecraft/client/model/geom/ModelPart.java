/*
 * Stand-in for Minecraft's model part (net.minecraft.client.model.geom.ModelPart), reduced to what the mod calls.
 */
package net.minecraft.client.model.geom;

public final class ModelPart {
}
