/*
 * Stand-in for Minecraft's atlas sprite (net.minecraft.client.renderer.texture.TextureAtlasSprite),
 * reduced to the sprite's id. Not imported by the mod by name: it is what a SpriteSet hands out.
 */
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public record TextureAtlasSprite(Identifier name) {
}
