/*
 * Stand-in for Minecraft's sprite particle (net.minecraft.client.particle.SingleQuadParticle): one
 * textured quad with a size, a roll (radians) and an alpha. extract adds its quad to the frame's
 * QuadParticleRenderState; by default the quad faces the camera.
 */
package net.minecraft.client.particle;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public abstract class SingleQuadParticle extends Particle {
    protected TextureAtlasSprite sprite;
    protected float quadSize = 0.1F;
    protected float roll;
    protected float oRoll;
    protected float alpha = 1.0F;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, TextureAtlasSprite sprite) {
        super(level, x, y, z);
        this.sprite = sprite;
    }

    protected abstract Layer getLayer();

    public float getQuadSize(float partialTick) {
        return quadSize;
    }

    /** The light at the particle's block, packed. */
    protected int getLightCoords(float partialTick) {
        BlockPos pos = BlockPos.containing(new Vec3(x, y, z));
        return LightCoordsUtil.pack(level.getBrightness(LightLayer.BLOCK, pos), level.getBrightness(LightLayer.SKY, pos));
    }

    public void extract(QuadParticleRenderState state, Camera camera, float partialTick) {
        extractRotatedQuad(state, camera, camera.rotation(), partialTick);
    }

    /** Adds this particle's quad, turned by the rotation, at its interpolated position. */
    protected void extractRotatedQuad(QuadParticleRenderState state, Camera camera, Quaternionf rotation, float partialTick) {
        state.add(new QuadParticleRenderState.Quad(getLayer(), sprite,
                Mth.lerp(partialTick, xo, x), Mth.lerp(partialTick, yo, y), Mth.lerp(partialTick, zo, z),
                new Quaternionf(rotation), getQuadSize(partialTick), Mth.lerp(partialTick, oRoll, roll), alpha,
                getLightCoords(partialTick)));
    }

    /** How the quad is blended: opaque, or with its alpha. */
    public enum Layer {
        OPAQUE, TRANSLUCENT
    }
}
