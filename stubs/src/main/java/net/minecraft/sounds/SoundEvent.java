/*
 * Stand-in for Minecraft's sound event (net.minecraft.sounds.SoundEvent), reduced to what the mod calls.
 */
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public record SoundEvent(Identifier location) {
}
