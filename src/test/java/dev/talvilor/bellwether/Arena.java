/*
 * The ground the Bellwether tests lay on a shared Site: a stone floor 41 blocks across, a wall
 * round it when a fight must stay on it, and the boss set down on it.
 */
package dev.talvilor.bellwether;

import dev.talvilor.Site;

import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.block.Blocks;

import standin.Launcher;

final class Arena {

    private Arena() {
    }

    /** A site with a stone floor from -20 to 20 each way, open above. */
    static Site floor(Launcher game) {
        return new Site(game).fill(-20, 0, -20, 20, 0, 20, Blocks.STONE);
    }

    /** The floor with a stone wall 12 high round its edge, which nothing the fight throws clears. */
    static Site walled(Launcher game) {
        return floor(game).fill(-20, 1, -20, 20, 12, -20, Blocks.STONE).fill(-20, 1, 20, 20, 12, 20, Blocks.STONE)
                .fill(-20, 1, -19, -20, 12, 19, Blocks.STONE).fill(20, 1, -19, 20, 12, 19, Blocks.STONE);
    }

    /** A Bellwether standing on the floor at the offset, facing +z, joined to the level as a rite raises it. */
    static BellwetherEntity boss(Site site, double x, double z) {
        BellwetherEntity boss = Bellwether.BELLWETHER.get().create(site.level, EntitySpawnReason.TRIGGERED);
        boss.snapTo(site.origin.getX() + 0.5 + x, site.origin.getY() + 1, site.origin.getZ() + 0.5 + z, 0, 0);
        site.level.addFreshEntity(boss);
        return boss;
    }
}
