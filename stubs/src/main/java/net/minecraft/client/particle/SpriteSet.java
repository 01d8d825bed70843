/*
 * Stand-in for Minecraft's particle sprite set (net.minecraft.client.particle.SpriteSet), reduced to what the mod calls.
 */
package net.minecraft.client.particle;

public interface SpriteSet {
}
