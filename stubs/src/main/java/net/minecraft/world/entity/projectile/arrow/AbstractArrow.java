/*
 * Stand-in for Minecraft's arrow base (net.minecraft.world.entity.projectile.arrow.AbstractArrow), reduced to what the mod calls.
 */
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.projectile.Projectile;

public abstract class AbstractArrow extends Projectile {
    public enum Pickup {
        DISALLOWED, ALLOWED, CREATIVE_ONLY
    }
}
