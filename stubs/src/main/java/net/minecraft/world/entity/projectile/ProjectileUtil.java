/*
 * Stand-in for Minecraft's projectile helpers (net.minecraft.world.entity.projectile.ProjectileUtil), reduced to what the mod calls.
 */
package net.minecraft.world.entity.projectile;

public final class ProjectileUtil {
}
