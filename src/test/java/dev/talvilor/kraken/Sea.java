/*
 * The Fathom Kraken tests' sea: a pool of water on a sand floor walled in barriers around (0, 0),
 * under the ocean biome the Abyssal Conch asks for (or whichever the test names), in a level of
 * its own, so a fight of thousands of ticks meets nothing else. Its site's origin is (0, 0, 0):
 * offsets on it are the level's own coordinates.
 */
package dev.talvilor.kraken;

import dev.talvilor.Site;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;

final class Sea {
    /** The water's top row; the sea floor is sand under it. */
    static final int SURFACE = 62;

    private Sea() {
    }

    /**
     * An ocean level with water from the depth below the surface up to it, over x and z from -r to
     * r, on a sand floor four blocks thick and walled in barriers four blocks higher than the water.
     */
    static Site of(int radius, int depth) {
        return biome(Site.own(0), radius, "ocean")
                .fill(-radius - 1, SURFACE - depth - 3, -radius - 1, radius + 1, SURFACE + 4, radius + 1, Blocks.BARRIER)
                .fill(-radius, SURFACE - depth - 3, -radius, radius, SURFACE - depth, radius, Blocks.SAND)
                .fill(-radius, SURFACE - depth + 1, -radius, radius, SURFACE, radius, Blocks.WATER)
                .fill(-radius, SURFACE + 1, -radius, radius, SURFACE + 4, radius, Blocks.AIR);
    }

    /** Gives the sea of the radius, walls included, the vanilla biome of that name. */
    static Site biome(Site sea, int radius, String name) {
        ResourceKey<Biome> key = ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace(name));
        sea.level.fillBiome(sea.origin.offset(-radius - 1, sea.level.getMinY(), -radius - 1),
                sea.origin.offset(radius + 1, sea.level.getMaxY(), radius + 1), new Holder.Reference<>(key, new Biome(0.5f)));
        return sea;
    }
}
