/*
 * Stand-in for Minecraft's projectile (net.minecraft.world.entity.projectile.Projectile), reduced to what the mod calls.
 */
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;

public abstract class Projectile extends Entity {
}
