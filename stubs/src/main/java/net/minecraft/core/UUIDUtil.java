/*
 * Stand-in for Minecraft's UUID helpers (net.minecraft.core.UUIDUtil): the codec a UUID is saved
 * with. Saving is not modelled, so the codec is only its shape.
 */
package net.minecraft.core;

import java.util.UUID;

import com.mojang.serialization.Codec;

public final class UUIDUtil {

    public static final Codec<UUID> CODEC = new Codec<>() {
    };

    private UUIDUtil() {
    }
}
