/*
 * Stand-in for Minecraft's sound event (net.minecraft.sounds.SoundEvent): a sound named by its id.
 */
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public record SoundEvent(Identifier location) {

    /** A sound heard farther the louder it is played. */
    public static SoundEvent createVariableRangeEvent(Identifier location) {
        return new SoundEvent(location);
    }
}
