/*
 * Stand-in for Minecraft's ray hit (net.minecraft.world.phys.HitResult), reduced to what the mod calls.
 */
package net.minecraft.world.phys;

public abstract class HitResult {
    public enum Type {
        MISS, BLOCK, ENTITY
    }
}
