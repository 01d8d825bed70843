/*
 * Stand-in for Minecraft's model layer ids (net.minecraft.client.model.geom.ModelLayers), reduced to what the mod calls.
 */
package net.minecraft.client.model.geom;

public final class ModelLayers {
}
