/*
 * Stand-in for Minecraft's default skins (net.minecraft.client.resources.DefaultPlayerSkin), reduced to
 * the one skin worn when no player's skin is known.
 */
package net.minecraft.client.resources;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

public final class DefaultPlayerSkin {
    private static final PlayerSkin DEFAULT = new PlayerSkin(
            new PlayerSkin.Texture(Identifier.withDefaultNamespace("textures/entity/player/default.png")), PlayerModelType.WIDE);

    private DefaultPlayerSkin() {
    }

    public static PlayerSkin getDefaultSkin() {
        return DEFAULT;
    }
}
