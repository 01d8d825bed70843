/*
 * Stand-in for Minecraft's thrown item projectile (net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile), reduced to what the mod calls.
 */
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.world.entity.projectile.Projectile;

public abstract class ThrowableItemProjectile extends Projectile {
}
