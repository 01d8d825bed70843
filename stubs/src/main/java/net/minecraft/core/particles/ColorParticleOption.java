/*
 * Stand-in for Minecraft's coloured particle options (net.minecraft.core.particles.ColorParticleOption), reduced to what the mod calls.
 */
package net.minecraft.core.particles;

public class ColorParticleOption implements ParticleOptions {
}
