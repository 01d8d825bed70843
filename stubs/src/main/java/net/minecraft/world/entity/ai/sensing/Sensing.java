/*
 * Stand-in for Minecraft's line-of-sight cache (net.minecraft.world.entity.ai.sensing.Sensing), reduced to what the mod calls.
 */
package net.minecraft.world.entity.ai.sensing;

public class Sensing {
}
