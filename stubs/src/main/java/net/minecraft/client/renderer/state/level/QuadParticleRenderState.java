/*
 * Stand-in for Minecraft's particle quad batch (net.minecraft.client.renderer.state.level.QuadParticleRenderState):
 * the quads particles extracted for a frame, kept in order as plain records.
 */
package net.minecraft.client.renderer.state.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.joml.Quaternionf;

public class QuadParticleRenderState {
    private final List<Quad> quads = new ArrayList<>();

    public void add(Quad quad) {
        quads.add(quad);
    }

    public List<Quad> quads() {
        return Collections.unmodifiableList(quads);
    }

    /** One quad: world position, rotation, size, roll (radians), alpha and packed light. */
    public record Quad(SingleQuadParticle.Layer layer, TextureAtlasSprite sprite, double x, double y, double z,
            Quaternionf rotation, float size, float roll, float alpha, int lightCoords) {
    }
}
