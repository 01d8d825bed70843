/*
 * Stand-in for Minecraft's status effects (net.minecraft.world.effect.MobEffects), reduced to what the mod calls.
 */
package net.minecraft.world.effect;

public final class MobEffects {
}
