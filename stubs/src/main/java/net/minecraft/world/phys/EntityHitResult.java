/*
 * Stand-in for Minecraft's entity hit (net.minecraft.world.phys.EntityHitResult), reduced to what the mod calls.
 */
package net.minecraft.world.phys;

public class EntityHitResult extends HitResult {
}
