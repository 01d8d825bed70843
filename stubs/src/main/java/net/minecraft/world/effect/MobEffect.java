/*
 * Stand-in for Minecraft's status effect (net.minecraft.world.effect.MobEffect), reduced to what the mod calls.
 */
package net.minecraft.world.effect;

public class MobEffect {
}
