/*
 * Stand-in for Minecraft's applied effect (net.minecraft.world.effect.MobEffectInstance), reduced to what the mod calls.
 */
package net.minecraft.world.effect;

public class MobEffectInstance {
}
