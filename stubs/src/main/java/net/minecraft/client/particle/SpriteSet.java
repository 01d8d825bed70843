/*
 * Stand-in for Minecraft's particle sprite set (net.minecraft.client.particle.SpriteSet): the sprites
 * of one particle type. SimpleSpriteSet is the plain list the stand-in builds.
 */
package net.minecraft.client.particle;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.RandomSource;

public interface SpriteSet {
    /** The sprite for an age out of a lifetime: age 0 gives the first, age == lifetime the last. */
    TextureAtlasSprite get(int age, int lifetime);

    TextureAtlasSprite get(RandomSource random);

    TextureAtlasSprite first();
}
