/*
 * The stand-in's own SpriteSet, no class of the game: a fixed, non-empty list of sprites.
 */
package net.minecraft.client.particle;

import java.util.List;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.RandomSource;

public record SimpleSpriteSet(List<TextureAtlasSprite> sprites) implements SpriteSet {
    public SimpleSpriteSet {
        if (sprites.isEmpty()) {
            throw new IllegalArgumentException("a sprite set needs at least one sprite");
        }
        sprites = List.copyOf(sprites);
    }

    /** Ages outside 0..lifetime snap to the nearest end. */
    @Override
    public TextureAtlasSprite get(int age, int lifetime) {
        int last = sprites.size() - 1;
        int index = lifetime <= 0 ? last : age * last / lifetime;
        return sprites.get(Math.max(0, Math.min(last, index)));
    }

    @Override
    public TextureAtlasSprite get(RandomSource random) {
        return sprites.get(random.nextInt(sprites.size()));
    }

    @Override
    public TextureAtlasSprite first() {
        return sprites.get(0);
    }
}
