/*
 * What the Frost Lord tests add to the shared test Site: a Lord standing on it, and the entities
 * of a kind near its origin.
 */
package dev.talvilor.frostlord;

import dev.talvilor.Site;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.AABB;

final class FrostSite {

    private FrostSite() {
    }

    /** A Frost Lord standing on the block at the offset, facing +z, with or without his AI. */
    static FrostLordEntity lord(Site site, int x, int z, boolean ai) {
        FrostLordEntity lord = FrostLord.FROST_LORD.get().create(site.level, EntitySpawnReason.TRIGGERED);
        BlockPos at = site.origin.offset(x, 1, z);
        lord.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
        lord.setNoAi(!ai);
        site.level.addFreshEntity(lord);
        return lord;
    }

    /** The entities of the class within the distance of the site's origin. */
    static <T extends Entity> List<T> near(Site site, Class<T> type, double range) {
        return site.level.getEntitiesOfClass(type, new AABB(site.origin).inflate(range));
    }
}
