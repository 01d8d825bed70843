/*
 * Turns two game events into alerts: an entity joining a server level, and a right-click on a
 * respawn anchor. In both cases warn finds live Dune Sovereigns around the spot and calls
 * onExplosiveNear on each one. register must run once during setup. A second call would add the
 * listeners twice, and every boss would then be warned twice for each event.
 */
package dev.talvilor.dunesovereign;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Alerts nearby Dune Sovereigns to explosives: primed TNT, end crystals, and respawn anchors being
 * used within {@link #RANGE}.
 */
final class DuneCounters {
	/** Radius in blocks around the explosive. */
	static final double RANGE = 14.0;

	private DuneCounters() {
	}

	static void register() {
		NeoForge.EVENT_BUS.addListener(EntityJoinLevelEvent.class, DuneCounters::onExplosive);
		NeoForge.EVENT_BUS.addListener(PlayerInteractEvent.RightClickBlock.class, DuneCounters::onAnchorUsed);
	}

	/** Notifies every living Dune Sovereign within range of the given position. */
	static void warn(ServerLevel level, Vec3 pos) {
		// A zero-size box at pos is grown by RANGE on every side, giving a 28-block cube. This
		// makes the reach a cube rather than a sphere, so at the corners it extends to about 24
		// blocks.
		AABB around = new AABB(pos, pos).inflate(RANGE);
		for (DuneSovereignEntity boss : level.getEntitiesOfClass(DuneSovereignEntity.class, around,
				DuneSovereignEntity::isAlive)) {
			boss.onExplosiveNear(level);
		}
	}

	/** Primed TNT or an end crystal newly added to a server level. */
	private static void onExplosive(EntityJoinLevelEvent event) {
		// Entities loaded from disk are skipped, so TNT or crystals coming back with a chunk do
		// not set off an alert; only newly spawned ones do. Client levels are ignored as well.
		if (event.loadedFromDisk() || !(event.getLevel() instanceof ServerLevel level)) {
			return;
		}
		if (event.getEntity() instanceof EndCrystal || event.getEntity() instanceof PrimedTnt) {
			warn(level, event.getEntity().position());
		}
	}

	/** Right-clicking a respawn anchor. */
	private static void onAnchorUsed(PlayerInteractEvent.RightClickBlock event) {
		// The check looks only at the clicked block, so any right-click on an anchor alerts the
		// bosses, whatever the player is holding.
		if (event.getLevel() instanceof ServerLevel level
				&& level.getBlockState(event.getPos()).is(Blocks.RESPAWN_ANCHOR)) {
			warn(level, Vec3.atCenterOf(event.getPos()));
		}
	}
}
