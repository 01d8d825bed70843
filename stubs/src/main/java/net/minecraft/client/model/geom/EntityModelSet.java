/*
 * Stand-in for Minecraft's baked model parts (net.minecraft.client.model.geom.EntityModelSet), reduced to what the mod calls.
 */
package net.minecraft.client.model.geom;

public class EntityModelSet {
}
