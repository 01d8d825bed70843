/*
 * The stand-in's own particle (no class of the game) for vanilla particle types, whose own
 * providers the stand-in does not have: a quad facing the camera that moves with the speed it was
 * given, without gravity, for one second (20 ticks). Its sprite is named after its type; options
 * with a colour tint it as clear as the colour's alpha.
 */
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.Registries;

public class PlainParticle extends SingleQuadParticle {
    private static final int LIFETIME = 20;

    private final ParticleType<?> type;

    public PlainParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, ParticleOptions options) {
        super(level, x, y, z, new TextureAtlasSprite(RegistryAccess.GAME.lookupOrThrow(Registries.PARTICLE_TYPE).getKey(options.getType())));
        this.type = options.getType();
        if (options instanceof ColorParticleOption tint) this.alpha = tint.getAlpha();
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
        this.lifetime = LIFETIME;
    }

    public ParticleType<?> type() {
        return type;
    }

    @Override
    protected Layer getLayer() {
        return Layer.TRANSLUCENT;
    }
}
