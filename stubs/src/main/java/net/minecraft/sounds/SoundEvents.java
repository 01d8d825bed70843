/*
 * Stand-in for Minecraft's sound events (net.minecraft.sounds.SoundEvents), reduced to what the mod calls.
 */
package net.minecraft.sounds;

public final class SoundEvents {
}
