/*
 * Stand-in for Minecraft's sound categories (net.minecraft.sounds.SoundSource), reduced to what the mod calls.
 */
package net.minecraft.sounds;

public enum SoundSource {
    MASTER, MUSIC, RECORDS, WEATHER, BLOCKS, HOSTILE, NEUTRAL, PLAYERS, AMBIENT, VOICE
}
