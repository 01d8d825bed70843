/*
 * Stand-in for Minecraft's client particle (net.minecraft.client.particle.Particle), reduced to what the mod calls.
 */
package net.minecraft.client.particle;

public abstract class Particle {
}
