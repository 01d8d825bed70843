/*
 * Stand-in for Minecraft's camera-facing quad particle (net.minecraft.client.particle.SingleQuadParticle), reduced to what the mod calls.
 */
package net.minecraft.client.particle;

public abstract class SingleQuadParticle extends Particle {
}
