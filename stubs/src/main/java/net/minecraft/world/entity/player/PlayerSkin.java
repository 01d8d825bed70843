/*
 * Stand-in for Minecraft's player skin (net.minecraft.world.entity.player.PlayerSkin): the body
 * texture a player wears and the arm width of its model.
 */
package net.minecraft.world.entity.player;

import net.minecraft.resources.Identifier;

public record PlayerSkin(Texture body, PlayerModelType model) {

    /** A texture by its path. */
    public record Texture(Identifier texturePath) {
    }
}
