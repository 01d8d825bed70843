/*
 * Feeds explosive events to nearby Spore Wardens. register must be called once to hook two event
 * listeners. Entities joining the level and right-clicks on a respawn anchor both go through warn,
 * which calls onExplosiveNear on every living Warden in range. Everything runs on the server only.
 */
package dev.talvilor.sporewarden;

import net.minecraft.server.level.ServerLevel;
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
 * Alerts living Spore Wardens to explosives within {@value #RANGE} blocks via
 * {@link SporeWardenEntity#onExplosiveNear}: primed TNT or end crystals
 * newly joining the level, and right-clicks on a Respawn Anchor.
 */
final class SporeCounters {
	static final double RANGE = 14.0;

	private SporeCounters() {
	}

	static void register() {
		NeoForge.EVENT_BUS.addListener(EntityJoinLevelEvent.class, SporeCounters::onExplosive);
		NeoForge.EVENT_BUS.addListener(PlayerInteractEvent.RightClickBlock.class, SporeCounters::onAnchorUsed);
	}

	static void warn(ServerLevel level, Vec3 pos) {
		// The search box is a cube, not a sphere, so Wardens up to 14 blocks away on each axis are
		// alerted, corners included.
		for (SporeWardenEntity warden : level.getEntitiesOfClass(SporeWardenEntity.class,
				new AABB(pos, pos).inflate(RANGE), LivingEntity::isAlive)) {
			warden.onExplosiveNear(level);
		}
	}

	private static void onExplosive(EntityJoinLevelEvent event) {
		// Entities loaded from disk are skipped, so reloading a chunk with primed TNT or a crystal
		// raises no alert.
		if (event.loadedFromDisk() || !(event.getLevel() instanceof ServerLevel level)) {
			return;
		}
		if (event.getEntity() instanceof EndCrystal || event.getEntity() instanceof PrimedTnt) {
			warn(level, event.getEntity().position());
		}
	}

	private static void onAnchorUsed(PlayerInteractEvent.RightClickBlock event) {
		if (!(event.getLevel() instanceof ServerLevel level)) {
			return;
		}
		// Any right-click on an anchor alerts, whatever its charge or the item held.
		if (level.getBlockState(event.getPos()).is(Blocks.RESPAWN_ANCHOR)) {
			warn(level, Vec3.atCenterOf(event.getPos()));
		}
	}
}
