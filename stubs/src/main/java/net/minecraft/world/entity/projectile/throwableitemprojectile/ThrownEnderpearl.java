/*
 * Stand-in for Minecraft's thrown ender pearl (net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl), reduced to what the mod calls.
 */
package net.minecraft.world.entity.projectile.throwableitemprojectile;

public class ThrownEnderpearl extends ThrowableItemProjectile {
}
