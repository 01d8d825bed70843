/*
 * Stand-in for Minecraft's player abilities (net.minecraft.world.entity.player.Abilities): the
 * flags a game mode gives a player.
 */
package net.minecraft.world.entity.player;

public class Abilities {
    /** Places blocks and uses items without using them up. */
    public boolean instabuild;
    public boolean invulnerable;
}
