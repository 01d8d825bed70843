/*
 * Stand-in for Minecraft's arrow (net.minecraft.world.entity.projectile.arrow.Arrow), reduced to what the mod calls.
 */
package net.minecraft.world.entity.projectile.arrow;

public class Arrow extends AbstractArrow {
}
