/*
 * Stand-in for Minecraft's block particle options (net.minecraft.core.particles.BlockParticleOption), reduced to what the mod calls.
 */
package net.minecraft.core.particles;

public class BlockParticleOption implements ParticleOptions {
}
