/*
 * Stand-in for Minecraft's save-data reader (net.minecraft.world.level.storage.ValueInput): named
 * values read back from an entity's saved data.
 */
package net.minecraft.world.level.storage;

import java.util.Optional;

import com.mojang.serialization.Codec;

public interface ValueInput {

    /** The int saved under the key, or the fallback when there is none. */
    int getIntOr(String key, int fallback);

    /** The value saved under the key with the codec, or empty when there is none. */
    <T> Optional<T> read(String key, Codec<T> codec);
}
