/*
 * Stand-in for Minecraft's block hit (net.minecraft.world.phys.BlockHitResult), reduced to what the mod calls.
 */
package net.minecraft.world.phys;

public class BlockHitResult extends HitResult {
}
