/*
 * Stand-in for Minecraft's coloured particle options (net.minecraft.core.particles.ColorParticleOption):
 * a particle tinted by a 0xAARRGGBB colour.
 */
package net.minecraft.core.particles;

public class ColorParticleOption implements ParticleOptions {

    private final ParticleType<ColorParticleOption> type;
    private final int color;

    private ColorParticleOption(ParticleType<ColorParticleOption> type, int color) {
        this.type = type;
        this.color = color;
    }

    /** The colour is kept as given and read as 0xAARRGGBB (alpha in the top byte). */
    public static ColorParticleOption create(ParticleType<ColorParticleOption> type, int argb) {
        return new ColorParticleOption(type, argb);
    }

    /** The colour's alpha, from 0 (unseen) to 1 (opaque). */
    public float getAlpha() {
        return (color >>> 24) / 255.0F;
    }

    @Override
    public ParticleType<ColorParticleOption> getType() {
        return type;
    }
}
