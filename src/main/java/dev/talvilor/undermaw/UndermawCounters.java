/*
 * Braces nearby Undermaws when an end crystal or primed TNT enters a server level, or when a
 * player right-clicks a respawn anchor. A brace raises the worm's bracedTicks and, if a living
 * culprit is known, sets retaliateAgainst. register() must run once to add the two game-bus
 * listeners.
 */
package dev.talvilor.undermaw;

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

import org.jspecify.annotations.Nullable;

/**
 * The bracing rule: when an end crystal or primed TNT appears, or a respawn anchor is used, near
 * an Undermaw, the worm braces for a while and may turn on the one responsible.
 */
final class UndermawCounters {
    /** Radius around the head or any segment within which a shock braces the worm. */
    static final double RANGE = 18.0;
    /** How long the maw stays braced after the last shock (~2.5s). */
    static final int BRACE = 50;

    /**
     * Static utility, never instantiated.
     */
    private UndermawCounters() {
    }

    /**
     * Called once from Undermaw.register.
     */
    static void register() {
        NeoForge.EVENT_BUS.addListener(EntityJoinLevelEvent.class, UndermawCounters::onExplosive);
        NeoForge.EVENT_BUS.addListener(PlayerInteractEvent.RightClickBlock.class,
                UndermawCounters::onAnchorUsed);
    }

    /**
     * The search box reaches 48 blocks, far wider than RANGE, so it catches a worm whose head lies
     * far off while a segment near the shock still qualifies.
     */
    static void brace(ServerLevel level, Vec3 at, @Nullable Entity culprit) {
        for (UndermawEntity worm : level.getEntitiesOfClass(UndermawEntity.class,
                new AABB(at, at).inflate(48.0), UndermawEntity::isAlive)) {
            // Near if the head or any of the 15 segments is within range.
            boolean near = worm.head().distanceToSqr(at) < RANGE * RANGE;
            // The loop stops at the first segment found in range. It compares squared distances,
            // so 18² = 324.
            for (int i = 0; !near && i < WormBody.SEGMENTS; i++) {
                near = worm.segment(i).distanceToSqr(at) < RANGE * RANGE;
            }
            if (!near) {
                continue;
            }
            // Taking the max means a shock never shortens a brace: 70 ticks left stays 70, and 10
            // left becomes 50.
            worm.bracedTicks = Math.max(worm.bracedTicks, BRACE);
            // A null or non-living culprit leaves any earlier retaliation target in place.
            if (culprit instanceof LivingEntity l) {
                worm.retaliateAgainst = l;
            }
        }
    }

    private static void onExplosive(EntityJoinLevelEvent event) {
        // Entities reloaded with their chunk are skipped, so saved crystals or TNT do not brace
        // the worm again. Client levels are ignored.
        if (event.loadedFromDisk() || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        Entity e = event.getEntity();
        if (e instanceof EndCrystal) {
            // A crystal has no owner here, so blame falls on the nearest player within 8 blocks,
            // or on no one if none is that close.
            brace(level, e.position(), level.getNearestPlayer(e, 8.0));
        } else if (e instanceof PrimedTnt tnt) {
            // TNT blames whoever lit it. That owner may be null, in which case the worm braces
            // without picking a target.
            brace(level, e.position(), tnt.getOwner());
        }
    }

    private static void onAnchorUsed(PlayerInteractEvent.RightClickBlock event) {
        // This fires on any right-click of an anchor, whether or not the interaction then goes
        // ahead.
        if (event.getLevel() instanceof ServerLevel level
                && level.getBlockState(event.getPos()).is(Blocks.RESPAWN_ANCHOR)) {
            brace(level, Vec3.atCenterOf(event.getPos()), event.getEntity());
        }
    }
}
