/*
 * Drives a hand-held glider through the item-use cycle. use starts the use and leaps if the player
 * is on the ground; onUseTick then runs every tick, ending the flight on landing, in liquid, while
 * riding or when the configured flight time runs out. Movement is computed by glide on the
 * controlling side, and serverTick handles effects, durability and dive tracking. The FLIGHT map
 * is keyed by player UUID and holds the last Y and the fastest per-tick fall of the current dive.
 * serverTick creates an entry, and a new use, foldWings, land or a contact plunge removes it. A
 * plunge fires either on contact during a dive or on landing after one.
 */
package dev.talvilor.condor;

import dev.talvilor.TalviLorConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;

/**
 * A hand-held glider. Using it on the ground leaps into the air; holding use
 * keeps the wings spread for a configured number of ticks. Thermals over fire,
 * lava, magma and lit campfires lift the glider, and a steep dive that reaches
 * a mob, or ends on the ground, becomes a plunge that damages and knocks back
 * everything nearby.
 */
public class CondorPinionItem extends Item {
    /** Base horizontal glide speed. */
    static final double GLIDE_SPEED = 0.6;
    /** Sink rate while gliding fresh. */
    static final double SINK = 0.11;
    /** Sink rate once the flight time is almost used up. */
    static final double TIRED_SINK = 0.28;
    /** Speed cap while diving. */
    static final double MAX_DIVE = 2.4;
    /** Pitch beyond which the glider is diving. */
    static final float DIVE_PITCH = 38f;
    /** Dive speed needed for a plunge. */
    static final double PLUNGE_SPEED = 0.85;
    /**
     * Horizontal radius in blocks. plunge searches two blocks above and below the player box and
     * then trims the hits to this circle.
     */
    static final double PLUNGE_RADIUS = 4.0;
    /** Ticks of flight left when the wings start tiring. */
    public static final int TIRING_TICKS = 25;
    /** How far down a thermal source is searched for. */
    private static final int THERMAL_DEPTH = 24;

    /** Per glider: last height and the fastest fall of the current dive. */
    private static final Map<UUID, double[]> FLIGHT = new HashMap<>();

    public CondorPinionItem(Properties properties) {
        super(properties);
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity user) {
        // The use length is far longer than any flight, so the configured limit in onUseTick is
        // what ends it. used is counted as this value minus the remaining ticks.
        return 72000;
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.NONE;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // These are the same conditions that end a flight in onUseTick, so a flight cannot start
        // in a state that would end it at once.
        if (player.isInWater() || player.isInLava()) return InteractionResult.PASS;
        if (player.isPassenger()) return InteractionResult.PASS;

        // The use starts even in midair, so the player can open the wings during a fall. Only the
        // leap needs the ground.
        player.startUsingItem(hand);
        // A flight may have ended without folding or landing, so each new one starts without a
        // dive record.
        if (!level.isClientSide()) FLIGHT.remove(player.getUUID());
        if (player.onGround()) {
            // Take-off leap, slightly forward along the look direction.
            Vec3 look = player.getLookAngle();
            // The leap is 1.05 upward with 0.3 of the horizontal look direction. Resetting the
            // fall distance keeps a leap taken after a fall from counting that fall.
            player.setDeltaMovement(look.x * 0.3, 1.05, look.z * 0.3);
            player.resetFallDistance();
            if (level instanceof ServerLevel sl) {
                sl.sendParticles(ParticleTypes.GUST, player.getX(), player.getY() + 0.2, player.getZ(), 2, 0.4, 0.1, 0.4, 0.0);
                sl.sendParticles(ParticleTypes.CLOUD, player.getX(), player.getY() + 0.2, player.getZ(), 14, 0.6, 0.1, 0.6, 0.05);
                sl.sendParticles(Condor.FEATHER.get(), player.getX(), player.getY() + 1.0, player.getZ(), 6, 0.4, 0.4, 0.4, 0.05);
                sl.playSound(null, player.getX(), player.getY(), player.getZ(), Condor.FLAP.get(), SoundSource.PLAYERS, 1.3f, 1.1f);
            }
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remainingUseTicks) {
        int used = getUseDuration(stack, entity) - remainingUseTicks;

        // Ground contact is ignored for the first four ticks; otherwise the player, still on the
        // ground just after the leap, would land and end the flight at once.
        if (entity.isInWater() || entity.isInLava() || entity.isPassenger()
                || (entity.onGround() && used > 4)) {
            // Only the server runs the landing logic; the client just stops using the item.
            if (level instanceof ServerLevel sl && entity instanceof Player p) land(sl, p, stack);
            entity.stopUsingItem();
            return;
        }

        // Flight time used up: the wings fold.
        if (used >= TalviLorConfig.PINION_FLIGHT.getAsInt()) {
            // Running out of time gives 60 ticks of slow falling, twice what a voluntary release
            // gives.
            if (level instanceof ServerLevel sl && entity instanceof Player p) {
                foldWings(p, stack, 60);
                sl.playSound(null, p.getX(), p.getY(), p.getZ(), Condor.FLAP.get(), SoundSource.PLAYERS, 0.6f, 0.7f);
            }
            entity.stopUsingItem();
            return;
        }

        // Movement is computed only on the side that controls the entity.
        if (entity.isLocalInstanceAuthoritative() && used > 1) {
            glide(level, entity, TalviLorConfig.PINION_FLIGHT.getAsInt() - used);
        }

        // serverTick runs after glide, so it reads the position that results from last tick's
        // motion.
        if (level instanceof ServerLevel sl && entity instanceof Player p) serverTick(sl, p, stack, used);
    }

    private static void glide(Level level, LivingEntity entity, int left) {
        Vec3 v = entity.getDeltaMovement();
        Vec3 look = entity.getLookAngle();
        float pitch = entity.getXRot();

        // Steep nose-down: accelerate along the look direction, capped.
        if (pitch > DIVE_PITCH) {
            Vec3 dive = v.add(look.scale(0.15));
            if (dive.length() > MAX_DIVE) dive = dive.normalize().scale(MAX_DIVE);
            entity.setDeltaMovement(dive);
            return;
        }

        // The horizontal heading turns gradually towards the look direction;
        // the 0.91 compensates for the per-tick air drag.
        Vec3 flat = new Vec3(look.x, 0, look.z);
        // When looking almost straight up or down, the flat vector is close to zero, so it is used
        // as zero instead of being normalized.
        flat = flat.lengthSqr() < 1.0E-4 ? Vec3.ZERO : flat.normalize();
        Vec3 horizontal = new Vec3(v.x, 0, v.z);
        // Dividing by 0.91 undoes the drag applied since the last tick, so a measured 0.546 counts
        // as 0.6.
        double speed = horizontal.length() / 0.91;
        // Pointing the nose down raises the target speed.
        double target = GLIDE_SPEED + Math.max(0.0f, pitch) / DIVE_PITCH * 0.25;
        // Above the target, speed decays 1.5% per tick; below it, speed closes 12% of the gap, so
        // 0.3 towards 0.6 becomes 0.336.
        double newSpeed = speed > target ? speed * 0.985 : Mth.lerp(0.12, speed, target);
        // The heading keeps 80% of the current direction and blends in 20% of the look. A nearly
        // stopped glider takes the look direction outright.
        Vec3 dir = speed > 0.001 ? horizontal.normalize().lerp(flat, 0.2) : flat;
        dir = dir.lengthSqr() < 1.0E-4 ? Vec3.ZERO : dir.normalize();

        // Sinking grows over the last TIRING_TICKS of flight.
        double sink = left < TIRING_TICKS
                ? Mth.lerp(1.0 - left / (double) TIRING_TICKS, SINK, TIRED_SINK)
                : SINK;
        double vy;
        // A climb needs the nose more than 12 degrees up, speed above 0.45 and wings not yet
        // tiring. It adds 0.12 to the capped fall, up to 0.45, and costs 4% of horizontal speed.
        if (pitch < -12.0f && speed > 0.45 && left >= TIRING_TICKS) {
            // Pulling up trades horizontal speed for a little height.
            vy = Math.min(0.45, Math.max(v.y, -sink) + 0.12);
            newSpeed *= 0.96;
        } else {
            // Only downward speed is limited, so upward motion such as the leap carries through.
            vy = Math.max(v.y, -sink);
        }
        // A thermal gives at least 0.09 of lift and at most 0.12: a vy of -0.11 becomes 0.09, and
        // a vy of 0.3 becomes 0.12. Thermals do nothing once the wings are tiring. Ash particles
        // appear on the client on about one tick in three.
        if (left >= TIRING_TICKS && thermal(level, entity.blockPosition())) {
            vy = Math.min(Math.max(vy, 0.0) + 0.09, 0.12);
            if (level.isClientSide() && entity.getRandom().nextInt(3) == 0)
                level.addParticle(ParticleTypes.WHITE_ASH,
                        entity.getX() + entity.getRandom().nextGaussian() * 0.6, entity.getY() - 0.5,
                        entity.getZ() + entity.getRandom().nextGaussian() * 0.6, 0, 0.2, 0);
        }
        entity.setDeltaMovement(dir.x * newSpeed, vy, dir.z * newSpeed);
    }

    @Override
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        // A voluntary release folds the wings with 30 ticks of slow falling; the rest cooldown
        // always applies.
        if (level instanceof ServerLevel && entity instanceof Player p) foldWings(p, stack, 30);
        return true;
    }

    /** Ends the flight: slow falling while still airborne, then the rest cooldown. */
    private static void foldWings(Player player, ItemStack stack, int ticks) {
        // Clearing the dive record makes the next flight start with a fresh height and no stored
        // dive speed.
        FLIGHT.remove(player.getUUID());
        if (!player.onGround()) player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, ticks, 0, false, false));
        player.getCooldowns().addCooldown(stack, TalviLorConfig.PINION_REST.getAsInt());
    }

    /** Whether fire, lava, magma or a lit campfire lies below within
     *  THERMAL_DEPTH blocks with nothing solid in between. */
    static boolean thermal(Level level, BlockPos at) {
        // The scan starts one block below the given position. Air is skipped, as is any block that
        // has no collision shape and is not a heat source. The heat test comes before the
        // collision test because a campfire is solid. Since && binds tighter than ||, LIT is read
        // only from campfire states.
        BlockPos.MutableBlockPos p = at.mutable();
        for (int i = 0; i < THERMAL_DEPTH; i++) {
            p.move(0, -1, 0);
            BlockState state = level.getBlockState(p);
            if (state.isAir()) continue;
            if (state.is(BlockTags.FIRE) || state.is(Blocks.LAVA) || state.is(Blocks.MAGMA_BLOCK)
                    || state.is(BlockTags.CAMPFIRES) && state.getValue(CampfireBlock.LIT)) return true;
            if (!state.getCollisionShape(level, p).isEmpty()) return false;
        }
        return false;
    }

    private static void serverTick(ServerLevel level, Player player, ItemStack stack, int used) {
        // Fall distance is cleared every server tick of the flight; onFall also cancels fall
        // events while the item is in use.
        player.resetFallDistance();

        // A new entry records the current height, so the first tick measures a fall of zero.
        double[] flight = FLIGHT.computeIfAbsent(player.getUUID(), id -> new double[]{player.getY(), 0});
        double fall = flight[0] - player.getY();
        flight[0] = player.getY();
        // A stoop needs a pitch above 30 degrees and a drop of more than 0.68 blocks since the
        // previous tick.
        boolean stooping = player.getXRot() > 30.0f && fall > 0.68;
        if (stooping) {
            // A zero dive speed marks the start of a new dive, so the dive sound plays once per
            // dive.
            if (flight[1] == 0) {
                level.playSound(null, player.getX(), player.getY(), player.getZ(), Condor.DIVE.get(), SoundSource.PLAYERS, 1.0f, 1.3f);
            }
            flight[1] = Math.max(flight[1], fall);
            level.sendParticles(ParticleTypes.CLOUD, player.getX(), player.getY() + 1.0, player.getZ(), 1, 0.2, 0.3, 0.2, 0.0);

            // A contact plunge needs a fastest fall of at least 0.85 and a target touching the
            // player's box widened by 0.6 sideways and 0.2 vertically.
            if (flight[1] >= PLUNGE_SPEED && !level.getEntitiesOfClass(LivingEntity.class,
                    player.getBoundingBox().inflate(0.6, 0.2, 0.6), e -> isTarget(player, e)).isEmpty()) {
                plunge(level, player, stack, flight[1]);
                FLIGHT.remove(player.getUUID());
                // Bounce up off the target and end the flight.
                player.setDeltaMovement(0, 0.8, 0);
                player.syncVelocity = true;
                player.stopUsingItem();
                return;
            }
        } else if (fall < 0.3) {
            flight[1] = 0;
        }

        // Feathers appear every 5 ticks, a flap sounds every 30 ticks, and the item loses one
        // durability every 20 ticks.
        if (used % 5 == 0)
            level.sendParticles(Condor.FEATHER.get(), player.getX(), player.getY() + 0.9, player.getZ(), 1, 0.3, 0.2, 0.3, 0.01);
        if (used % 30 == 0 && used > 0)
            level.playSound(null, player.getX(), player.getY(), player.getZ(), Condor.FLAP.get(), SoundSource.PLAYERS, 0.5f, 1.3f);
        if (used % 20 == 0 && used > 0)
            stack.hurtAndBreak(1, player, slot(player, stack));

        // Warn once, TIRING_TICKS before the flight runs out.
        if (used == TalviLorConfig.PINION_FLIGHT.getAsInt() - TIRING_TICKS) {
            player.sendOverlayMessage(Component.translatable("message.forsaken_bosses.condor_pinion.tiring"));
            level.playSound(null, player.getX(), player.getY(), player.getZ(), Condor.FLAP.get(), SoundSource.PLAYERS, 0.8f, 0.8f);
        }
    }

    private static void land(ServerLevel level, Player player, ItemStack stack) {
        // Landing from a fast enough dive is a plunge.
        double[] flight = FLIGHT.remove(player.getUUID());
        player.resetFallDistance();
        if (flight != null && flight[1] >= PLUNGE_SPEED) {
            plunge(level, player, stack, flight[1]);
        } else {
            player.getCooldowns().addCooldown(stack, TalviLorConfig.PINION_REST.getAsInt());
        }
    }

    private static boolean isTarget(Player player, LivingEntity e) {
        // Excludes the user, dead entities, every player, and pets whose owner is this player.
        return e != player && e.isAlive()
                && !(e instanceof Player)
                && !(e instanceof OwnableEntity pet && pet.getOwner() == player);
    }

    /**
     * Damages and knocks back every target within PLUNGE_RADIUS, scaled by the
     * dive speed and weaker towards the edge, then puts the item on cooldown.
     */
    public static void plunge(ServerLevel level, Player player, ItemStack stack, double speed) {
        // Dive speed is clamped to between 0.85 and 2.4. The damage is 7.4 at the lowest speed and
        // 13.6 at the highest.
        float power = (float) Mth.clamp(speed, PLUNGE_SPEED, MAX_DIVE);
        float damage = 4.0f + 4.0f * power;

        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(PLUNGE_RADIUS, 2.0, PLUNGE_RADIUS),
                e1 -> isTarget(player, e1))) {
            // Only horizontal distance counts, which turns the taller search box into a circle.
            double dx = e.getX() - player.getX(), dz = e.getZ() - player.getZ();
            double dist = Math.sqrt(dx * dx + dz * dz);
            if (dist > PLUNGE_RADIUS) continue;
            // Falloff drops from 1 at the centre to 0.5 at the edge: at 2 blocks it is 0.75, so a
            // power of 1 deals 8 × 0.75 = 6.
            float falloff = (float) (1.0 - 0.5 * dist / PLUNGE_RADIUS);
            e.hurtServer(level, player.damageSources().playerAttack(player), damage * falloff);
            // The 0.3 floor keeps a target directly underneath from being divided by a near-zero
            // distance and flung hard.
            double len = Math.max(0.3, dist);
            e.push(dx / len * 0.9 * falloff, 0.55 * falloff + 0.2, dz / len * 0.9 * falloff);
            e.syncVelocity = true;
        }

        player.resetFallDistance();

        level.sendParticles(ParticleTypes.GUST_EMITTER_SMALL, player.getX(), player.getY() + 0.3, player.getZ(), 1, 0.0, 0.0, 0.0, 0.0);
        level.sendParticles(Condor.FEATHER.get(), player.getX(), player.getY() + 0.5, player.getZ(), 20, 1.2, 0.4, 1.2, 0.1);
        for (int i = 0; i < 24; i++) {
            double a = Math.PI * 2 * i / 24;
            // With a count of zero, sendParticles uses the offsets as a direction of motion, so
            // the 24 clouds spread outward in a ring.
            level.sendParticles(ParticleTypes.CLOUD, player.getX(), player.getY() + 0.2, player.getZ(), 0,
                    Math.cos(a) * 0.5, 0.02, Math.sin(a) * 0.5, 1.0);
        }
        level.playSound(null, player.getX(), player.getY(), player.getZ(), Condor.GUST.get(), SoundSource.PLAYERS, 1.6f, 0.8f);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), Condor.THUD.get(), SoundSource.PLAYERS, 1.2f, 1.2f);

        player.getCooldowns().addCooldown(stack, TalviLorConfig.PINION_REST.getAsInt());
        // Costs two durability, on top of the per-20-tick wear from serverTick.
        stack.hurtAndBreak(2, player, slot(player, stack));
    }

    /** No fall damage while the Pinion is in use. */
    static void onFall(LivingFallEvent event) {
        // Cancels the fall only while this item is the one in use, so fall damage comes back as
        // soon as the use ends.
        if (event.getEntity().isUsingItem()
                && event.getEntity().getUseItem().getItem() instanceof CondorPinionItem) {
            event.setDistance(0.0f);
            event.setCanceled(true);
        }
    }

    private static EquipmentSlot slot(Player player, ItemStack stack) {
        // Compares stacks by identity; any stack that is not the offhand one is treated as the
        // main hand.
        return player.getOffhandItem() == stack ? EquipmentSlot.OFFHAND : EquipmentSlot.MAINHAND;
    }
}
