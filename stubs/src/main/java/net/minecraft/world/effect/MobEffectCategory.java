/*
 * Stand-in for Minecraft's effect categories (net.minecraft.world.effect.MobEffectCategory), reduced to what the mod calls.
 */
package net.minecraft.world.effect;

public enum MobEffectCategory {
    BENEFICIAL, HARMFUL, NEUTRAL
}
