/*
 * Listens on the NeoForge game bus for entities joining a server level and for players
 * right-clicking blocks. Both paths end in warn, which finds every living Frost Lord near the spot
 * and calls raiseAegis on it with a tick count. End crystals and respawn anchors give fixed
 * amounts, while primed TNT gives its remaining fuse plus ten. The listeners exist only after
 * register has been called once.
 */
package dev.talvilor.frostlord;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Notices end crystals and primed TNT entering the world, and respawn anchors being used, and
 * raises the Aegis of every living Frost Lord nearby.
 */
final class FrostCounters {
    /** How close an explosive must be to a Lord to be felt by him. */
    static final double RANGE = 14.0;
    /** Aegis ticks raised when an end crystal appears. */
    static final int CRYSTAL_AEGIS = 60;
    /** Aegis ticks raised when a respawn anchor is used. */
    static final int ANCHOR_AEGIS = 40;

    private FrostCounters() {}

    static void register() {
        NeoForge.EVENT_BUS.addListener(EntityJoinLevelEvent.class, FrostCounters::onExplosive);
        NeoForge.EVENT_BUS.addListener(PlayerInteractEvent.RightClickBlock.class, FrostCounters::onAnchorUsed);
    }

    /** Warn every Frost Lord near {@code pos} that something is about to blow. */
    static void warn(ServerLevel level, Vec3 pos, int aegis) {
        // A zero-size box at pos inflated by RANGE on every axis is a cube 28 blocks wide, not a
        // sphere, so a Lord near a corner can be about 24 blocks away and still be warned.
        AABB box = new AABB(pos, pos).inflate(RANGE);
        for (FrostLordEntity lord : level.getEntitiesOfClass(FrostLordEntity.class, box, LivingEntity::isAlive)) {
            lord.raiseAegis(level, aegis);
        }
    }

    private static void onExplosive(EntityJoinLevelEvent event) {
        // Entities loaded back in from saved chunks are skipped, so only freshly spawned ones
        // count, and client-side levels are ignored.
        if (event.loadedFromDisk() || !(event.getLevel() instanceof ServerLevel level)) return;
        Entity entity = event.getEntity();
        if (entity instanceof EndCrystal) {
            warn(level, entity.position(), CRYSTAL_AEGIS);
        } else if (entity instanceof PrimedTnt tnt) {
            // The aegis outlasts the fuse by ten ticks; a fuse of 80 gives 90.
            warn(level, entity.position(), tnt.getFuse() + 10);
        }
    }

    private static void onAnchorUsed(PlayerInteractEvent.RightClickBlock event) {
        // Only the clicked block's type is checked, so any right-click on a respawn anchor counts,
        // whatever its charge and whatever the click then does.
        if (event.getLevel() instanceof ServerLevel level
                && level.getBlockState(event.getPos()).is(Blocks.RESPAWN_ANCHOR)) {
            warn(level, Vec3.atCenterOf(event.getPos()), ANCHOR_AEGIS);
        }
    }
}
