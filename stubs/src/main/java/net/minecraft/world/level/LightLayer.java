/*
 * Stand-in for Minecraft's light layers (net.minecraft.world.level.LightLayer), reduced to what the mod calls.
 */
package net.minecraft.world.level;

public enum LightLayer {
    SKY, BLOCK
}
