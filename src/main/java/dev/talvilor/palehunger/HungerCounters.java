/*
 * Turns three kinds of world events into signals for any living Pale Hunger nearby. Explosives
 * entering the world and clicks on respawn anchors go through powder, which asks each Hunger's
 * fight goal to evade. Finished food lets the goal smell the eater. register hooks the three
 * handlers onto the NeoForge event bus, and nothing here runs until it has. All work happens on
 * the server level, and a Hunger whose fightGoal() returns null is passed over.
 */
package dev.talvilor.palehunger;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.jspecify.annotations.Nullable;

/** The Hunger's counters: powder and smells. */
final class HungerCounters {

    static final double POWDER_RANGE = 16.0;
    static final double FOOD_RANGE = 32.0;

    private HungerCounters() {
    }

    static void register() {
        // Each call adds the listeners again, so calling register more than once would handle
        // every event once per call.
        NeoForge.EVENT_BUS.addListener(EntityJoinLevelEvent.class, HungerCounters::onExplosive);
        NeoForge.EVENT_BUS.addListener(PlayerInteractEvent.RightClickBlock.class, HungerCounters::onAnchorUsed);
        NeoForge.EVENT_BUS.addListener(LivingEntityUseItemEvent.Finish.class, HungerCounters::onEaten);
    }

    /** Find every living Hunger within range of a detonation and heed it. */
    static void powder(ServerLevel level, Vec3 pos, @Nullable LivingEntity culprit) {
        // The search box is a cube 32 blocks on a side, centred on the blast, with no further
        // distance check, so its corners reach about 27.7 blocks away.
        List<PaleHungerEntity> hungers = level.getEntitiesOfClass(
                PaleHungerEntity.class, new AABB(pos, pos).inflate(POWDER_RANGE), LivingEntity::isAlive);
        for (PaleHungerEntity hunger : hungers) {
            PaleHungerFightGoal goal = hunger.fightGoal();
            if (goal != null) {
                // With no culprit, the nearest player within 12 blocks takes that place, and this
                // can still be null when nobody is that close.
                goal.evade(level, pos, culprit != null ? culprit : level.getNearestPlayer(pos.x, pos.y, pos.z, 12.0, false));
            }
        }
    }

    /** Newly spawned end crystals and primed TNT count as powder. */
    private static void onExplosive(EntityJoinLevelEvent event) {
        // Entities reloaded with a chunk are skipped, so only freshly spawned explosives count;
        // joins on the client are ignored.
        if (event.loadedFromDisk() || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        Entity e = event.getEntity();
        // No owner is passed for end crystals, so powder falls back to the nearest player.
        if (e instanceof EndCrystal) {
            powder(level, e.position(), null);
        } else if (e instanceof PrimedTnt tnt) {
            powder(level, e.position(), tnt.getOwner());
        }
    }

    /** Right-clicking a respawn anchor counts as powder. */
    private static void onAnchorUsed(PlayerInteractEvent.RightClickBlock event) {
        // Any right-click on an anchor counts, whatever the click then does to it.
        if (event.getLevel() instanceof ServerLevel level && level.getBlockState(event.getPos()).is(Blocks.RESPAWN_ANCHOR)) {
            powder(level, Vec3.atCenterOf(event.getPos()), event.getEntity());
        }
    }

    /** Anything edible smells within range. Creative and spectators leave no taste. */
    private static void onEaten(LivingEntityUseItemEvent.Finish event) {
        LivingEntity eater = event.getEntity();
        if (!(eater.level() instanceof ServerLevel level) || !event.getItem().has(DataComponents.FOOD)) {
            return;
        }
        if (eater instanceof Player p && (p.isCreative() || p.isSpectator())) {
            return;
        }
        List<PaleHungerEntity> hungers = level.getEntitiesOfClass(
                PaleHungerEntity.class, eater.getBoundingBox().inflate(FOOD_RANGE), LivingEntity::isAlive);
        for (PaleHungerEntity hunger : hungers) {
            PaleHungerFightGoal goal = hunger.fightGoal();
            // The inflated box is a cube, so the squared-distance test trims it to a 32-block
            // sphere: a Hunger 30 blocks off on two axes sits in the box but is about 42 blocks
            // away, so it is skipped.
            if (goal != null && hunger.distanceToSqr(eater) < FOOD_RANGE * FOOD_RANGE) {
                goal.smell(level, eater);
            }
        }
    }
}
