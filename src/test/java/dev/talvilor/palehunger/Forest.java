/*
 * The woods a Pale Hunger test plays in: a level of its own (a Site whose origin, the floor's top
 * row, is (0, 63, 0), so offsets along x and z are the level's own coordinates and players and
 * bosses stand at y 64), under dark forest or whichever biome the test names, its stone floor
 * boxed in by barriers.
 */
package dev.talvilor.palehunger;

import dev.talvilor.Site;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;

final class Forest {

    private Forest() {
    }

    /**
     * A level of the biome with a stone floor four deep over x and z from -r to r, boxed in by
     * barriers three thick and eleven blocks over it, so nothing flung about (nor a victim its grip
     * holds past a wall), and no Hunger climbing, leaves it.
     */
    static Site of(String biome, int radius) {
        Site site = Site.own(63);
        int r = radius + 3;
        site.level.fillBiome(site.origin.offset(-r, -3, -r), site.origin.offset(r, 12, r), new Holder.Reference<>(
                ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace(biome)), new Biome(0.7f)));
        return site.fill(-r, -3, -r, r, 12, r, Blocks.BARRIER).fill(-radius, -3, -radius, radius, 0, radius, Blocks.STONE)
                .fill(-radius, 1, -radius, radius, 11, radius, Blocks.AIR);
    }
}
