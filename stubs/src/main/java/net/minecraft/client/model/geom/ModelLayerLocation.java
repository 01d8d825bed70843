/*
 * Stand-in for Minecraft's model layer id (net.minecraft.client.model.geom.ModelLayerLocation), reduced to what the mod calls.
 */
package net.minecraft.client.model.geom;

import net.minecraft.resources.Identifier;

public record ModelLayerLocation(Identifier model, String layer) {
}
