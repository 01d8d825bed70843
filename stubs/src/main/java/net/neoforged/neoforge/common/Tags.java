/*
 * Stand-in for NeoForge's common tags (net.neoforged.neoforge.common.Tags), reduced to what the mod calls.
 */
package net.neoforged.neoforge.common;

public final class Tags {
    public static final class Biomes {
    }

    public static final class EntityTypes {
    }
}
