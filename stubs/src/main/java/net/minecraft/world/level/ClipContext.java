/*
 * Stand-in for Minecraft's ray-clip settings (net.minecraft.world.level.ClipContext), reduced to what the mod calls.
 */
package net.minecraft.world.level;

public class ClipContext {
    public enum Block {
        COLLIDER, OUTLINE, VISUAL, FALLDAMAGE_RESETTING
    }

    public enum Fluid {
        NONE, SOURCE_ONLY, ANY, WATER
    }
}
