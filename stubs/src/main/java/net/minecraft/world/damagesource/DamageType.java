/*
 * Stand-in for Minecraft's damage type (net.minecraft.world.damagesource.DamageType): a kind of
 * damage, named by its message id (used for death messages).
 */
package net.minecraft.world.damagesource;

public record DamageType(String msgId) {
}
