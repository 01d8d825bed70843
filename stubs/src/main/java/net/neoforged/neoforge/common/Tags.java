/*
 * Stand-in for NeoForge's common tags (net.neoforged.neoforge.common.Tags): tag keys shared by
 * mods, in the "c" namespace.
 */
package net.neoforged.neoforge.common;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.biome.Biome;

/**
 * Only four of NeoForge's common tag keys are defined here; the real class defines many more.
 */
public final class Tags {

    private Tags() {
    }

    public static final class Biomes {

        public static final TagKey<Biome> IS_DESERT = tag("is_desert");
        public static final TagKey<Biome> IS_BADLANDS = tag("is_badlands");
        public static final TagKey<Biome> IS_MUSHROOM = tag("is_mushroom");

        private Biomes() {
        }

        private static TagKey<Biome> tag(String name) {
            return TagKey.create(Registries.BIOME, Identifier.fromNamespaceAndPath("c", name));
        }
    }

    public static final class EntityTypes {

        public static final TagKey<EntityType<?>> BOSSES = TagKey.create(Registries.ENTITY_TYPE,
                Identifier.fromNamespaceAndPath("c", "bosses"));

        private EntityTypes() {
        }
    }
}
