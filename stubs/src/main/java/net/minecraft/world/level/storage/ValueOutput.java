/*
 * Stand-in for Minecraft's save-data writer (net.minecraft.world.level.storage.ValueOutput): named
 * values written into an entity's saved data.
 */
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

public interface ValueOutput {

    void putInt(String key, int value);

    /** Saves the value under the key with the codec. */
    <T> void store(String key, Codec<T> codec, T value);

    /** Saves the value under the key with the codec, or nothing when it is null. */
    <T> void storeNullable(String key, Codec<T> codec, T value);
}
