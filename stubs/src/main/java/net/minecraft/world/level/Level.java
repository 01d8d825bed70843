/*
 * Stand-in for Minecraft's world (net.minecraft.world.level.Level), reduced to what the mod calls.
 */
package net.minecraft.world.level;

public abstract class Level {
    public enum ExplosionInteraction {
        NONE, BLOCK, MOB, TNT, TRIGGER
    }
}
