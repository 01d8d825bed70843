/*
 * Stand-in for Minecraft's particle types (net.minecraft.core.particles.ParticleTypes), reduced to what the mod calls.
 */
package net.minecraft.core.particles;

public final class ParticleTypes {
}
