/*
 * Stand-in for Minecraft's dust particle options (net.minecraft.core.particles.DustParticleOptions):
 * a coloured dust mote of a given size.
 */
package net.minecraft.core.particles;

public class DustParticleOptions implements ParticleOptions {

    private final int color;
    private final float scale;

    /** color as 0xRRGGBB. */
    public DustParticleOptions(int color, float scale) {
        this.color = color;
        this.scale = scale;
    }

    @Override
    public ParticleType<DustParticleOptions> getType() {
        return ParticleTypes.DUST;
    }
}
