/*
 * A held-use drilling item. Starting use turns off the player's block collision, and each use tick
 * tests whether the slightly shrunk body overlaps collidable blocks. While it does, the player is
 * driven along the look vector, nearby mobs are ground down and the item wears. Leaving the ground
 * after having been in it launches the player and, unless they look down, deals an area burst.
 * Every exit goes through end(), which clears the per-player flag, frees a stuck player, grants 80
 * ticks of fall and in-wall immunity and starts the cooldown. The damage and fall listeners read
 * that immunity, so registerEvents must run once for it to take effect.
 */
package dev.talvilor.undermaw;

import dev.talvilor.TalviLorConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Wyrmfang Auger — hold use to drill through the ground along the look direction.
 * Breaking out of the ground while not looking down erupts in a burst.
 */
public class WyrmfangAugerItem extends Item {

    /** Longest dive in use ticks. */
    static final int MAX_DIVE = 160; // the live value is TalviLorConfig.AUGER_MAX_DIVE
    static final int COOLDOWN = 120;
    /** Use ticks allowed to reach the ground before the dive is abandoned. */
    static final int ENTER_TICKS = 30;
    /** Blocks/tick along the look vector — a power drill, not a teleport. */
    static final double SPEED = 0.85;
    /** Horizontal reach of the burst. */
    static final double BURST_RADIUS = 3.5;
    /** Damage per grind hit while underground. */
    static final float GRIND = 5.0f; // the live value is TalviLorConfig.AUGER_GRIND_DAMAGE
    /** Damage of the eruption. */
    static final float BURST = 12.0f; // the live value is TalviLorConfig.AUGER_BURST_DAMAGE

    // Whether each player has been in the ground during the current dive, kept
    // separately for each side.
    private static final Map<UUID, Boolean> IN_GROUND_SERVER = new HashMap<>();
    /**
     * state(level) picks a map by isClientSide, so a client and a server running in one process
     * never overwrite each other's flag for the same UUID.
     */
    private static final Map<UUID, Boolean> IN_GROUND_CLIENT = new HashMap<>();
    /** uuid → immune to fall and in-wall damage until this game time. */
    private static final Map<UUID, Long> PROTECTED = new ConcurrentHashMap<>();

    public WyrmfangAugerItem(Properties properties) {
        super(properties);
    }

    /** Registers the damage and fall listeners. */
    static void registerEvents() {
        // Both listeners are static and act for every player, not just the one holding the item,
        // so registering them twice would run each check twice.
        NeoForge.EVENT_BUS.addListener(LivingIncomingDamageEvent.class, WyrmfangAugerItem::onDamage);
        NeoForge.EVENT_BUS.addListener(LivingFallEvent.class, WyrmfangAugerItem::onFall);
    }

    // ---- using -----------------------------------------------------------------

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity user) {
        // onUseTick derives elapsed ticks as this value minus remaining; for example, remaining
        // 71990 gives used 10.
        return 72000; // effectively "hold until released"
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.NONE; // no use pose
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Not while riding or gliding.
        if (player.isPassenger() || player.isFallFlying())
            return InteractionResult.PASS;
        // Resets the flag so every dive starts as "not yet entered", which opens the ENTER_TICKS
        // window for reaching ground.
        state(level).put(player.getUUID(), false);
        if (!level.isClientSide()) {
            player.noPhysics = true; // also re-asserted every server use tick
        }
        // CONSUME plus startUsingItem keeps use active, so onUseTick fires every tick until
        // release or end().
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    private static Map<UUID, Boolean> state(Level level) {
        return level.isClientSide() ? IN_GROUND_CLIENT : IN_GROUND_SERVER;
    }

    /** True while the entity is holding use on an auger. */
    public static boolean isDrilling(LivingEntity entity) {
        return entity.isUsingItem()
                && entity.getUseItem().getItem() instanceof WyrmfangAugerItem;
    }

    @Override
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remaining) {
        if (!(entity instanceof Player player))
            return;
        if (!level.isClientSide())
            player.noPhysics = true; // every server tick, so the flag can't get lost
        int used = getUseDuration(stack, entity) - remaining;
        Map<UUID, Boolean> state = state(level);
        // The flag from the previous tick; comparing it with inside is what detects the moment of
        // breaking out.
        boolean wasIn = state.getOrDefault(player.getUUID(), false);
        // Deflated a hair: a body wedged flush against a ceiling is touching it but not in it.
        boolean inside = insideGround(level, player.getBoundingBox().deflate(0.05));
        Vec3 look = player.getLookAngle();

        // Mounted, gliding, past the dive limit, or the ground wasn't reached in time: stop.
        if (player.isPassenger() || player.isFallFlying()
                || used > TalviLorConfig.AUGER_MAX_DIVE.getAsInt()
                || (!wasIn && !inside && used > ENTER_TICKS)) {
            // Passing inside means a dive cut off mid-rock surfaces the player instead of leaving
            // them stuck with collision restored.
            end(level, player, stack, inside);
            return;
        }

        if (inside) {
            // Underground: move along the look direction.
            state.put(player.getUUID(), true);
            // Set on both sides so the client's own movement also passes through blocks.
            player.noPhysics = true;
            // Only the side that owns the player's movement sets its motion.
            if (player.isLocalInstanceAuthoritative()) {
                Vec3 step = look.scale(SPEED);
                // Tests the box after the step against the undiggable tag; any hit cancels the
                // whole step instead of sliding along it.
                if (blocked(level, player.getBoundingBox().move(step)))
                    step = Vec3.ZERO;
                // Don't dig below the world floor.
                if (player.getY() + step.y < level.getMinY() + 1)
                    step = new Vec3(step.x, 0, step.z);
                // Motion is replaced, not added to, so underground speed stays at SPEED each tick.
                player.setDeltaMovement(step);
            }
            if (level instanceof ServerLevel server) {
                grind(server, player, stack, used);
            }
            return;
        }

        if (wasIn) {
            // Just broke out of the ground: unless looking down, launch upward and burst.
            if (look.y > -0.2) {
                if (player.isLocalInstanceAuthoritative()) {
                    // Upward speed is fixed at 0.95 and horizontal speed is half of the look's
                    // horizontal part.
                    player.setDeltaMovement(look.x * 0.5, 0.95, look.z * 0.5);
                }
                if (level instanceof ServerLevel server) {
                    burst(server, player, stack);
                }
            }
            // The body is already clear of blocks here, so no surfacing is needed.
            end(level, player, stack, false);
            return;
        }

        // Not in the ground yet: glide into it when it's close ahead.
        if (player.isLocalInstanceAuthoritative() && groundAhead(level, player, look)) {
            // Pulls the player toward ground up to 2.5 blocks ahead at 0.6 per tick and drops
            // collision so they can enter it.
            player.setDeltaMovement(look.scale(0.6));
            player.noPhysics = true;
        }
    }

    @Override
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int remaining) {
        if (entity instanceof Player player) {
            // Uses the same 0.05 deflation as onUseTick, so releasing while buried surfaces the
            // player.
            end(level, player, stack, insideGround(level, player.getBoundingBox().deflate(0.05)));
        }
        return true;
    }

    private static void end(Level level, Player player, ItemStack stack, boolean inside) {
        // Runs on both sides, and only the server side does the surfacing, immunity and cooldown
        // below.
        state(level).remove(player.getUUID());
        if (level instanceof ServerLevel server) {
            if (inside) {
                surface(server, player);
            }
            // Immunity runs 80 ticks past the dive's end and is checked inclusively in
            // isProtected.
            PROTECTED.put(player.getUUID(), server.getGameTime() + 80L);
            player.resetFallDistance();
            player.getCooldowns().addCooldown(stack, TalviLorConfig.AUGER_COOLDOWN.getAsInt());
        }
        // end() is reached from onUseTick as well as from release; the guard skips stopping a use
        // that is already over.
        if (player.isUsingItem()) {
            player.stopUsingItem();
        }
    }

    // ---- physics: what the world lets us do ---------------------------------------

    /** Whether any block with a collision shape overlaps the box. */
    static boolean insideGround(Level level, AABB box) {
        // containing rounds down, so a box with maxX exactly 5.0 also scans block x 5; a body
        // flush against a face therefore counts as inside, which is why callers deflate the box.
        for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            // Any non-empty collision shape counts, even a slab whose shape doesn't reach the box.
            if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty())
                return true;
        }
        return false;
    }

    /** Whether the box touches a block tagged undiggable. */
    static boolean blocked(Level level, AABB box) {
        // Matches by tag only, whether or not the block has a collision shape.
        for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            if (level.getBlockState(p).is(Undermaw.UNDIGGABLE))
                return true;
        }
        return false;
    }

    /** Whether solid ground lies within 2.5 blocks along the look direction. */
    private static boolean groundAhead(Level level, Player player, Vec3 look) {
        if (look.y > 0.3)
            return false; // looking too far up
        // Probes at 0.5, 1.0, 1.5, 2.0 and 2.5 blocks, moving the whole bounding box each time.
        for (double d = 0.5; d <= 2.5; d += 0.5) {
            if (insideGround(level, player.getBoundingBox().move(look.scale(d))))
                return true;
        }
        return false;
    }

    // ---- the dig ------------------------------------------------------------------

    /** Per-tick effects while underground: particles, sound, damage to nearby mobs, wear. */
    private static void grind(ServerLevel level, Player player, ItemStack stack, int used) {
        player.resetFallDistance();
        // Uses the block at the eyes first and falls back to the feet when the eyes are in air;
        // that block's texture is used for the particles.
        BlockState at = level.getBlockState(BlockPos.containing(player.getEyePosition()));
        if (at.isAir())
            at = level.getBlockState(player.blockPosition());
        if (!at.isAir() && used % 2 == 0) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, at),
                    player.getX(), player.getY(0.5), player.getZ(), 6, 0.4, 0.6, 0.4, 0.15);
        }
        // Plays on every fifth tick at a pitch between 0.9 and 1.1.
        if (used % 5 == 0) { // the whine never stops while you chew
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    Undermaw.AUGER_DRILL.get(), SoundSource.PLAYERS,
                    1.0f, 0.9f + level.getRandom().nextFloat() * 0.2f);
        }
        // Hits every fourth tick, which is five times a second at 20 ticks per second; the push
        // and indicator only follow a hit that hurtServer accepted.
        if (used % 4 == 0) {
            Vec3 look = player.getLookAngle();
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    player.getBoundingBox().inflate(1.3), other -> isPrey(player, other))) {
                if (e.hurtServer(level, player.damageSources().playerAttack(player), (float) TalviLorConfig.AUGER_GRIND_DAMAGE.getAsDouble())) {
                    e.push(look.x * 0.3, 0.1, look.z * 0.3);
                    // Marks the pushed velocity to be sent to clients.
                    e.syncVelocity = true;
                    level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, e.getX(), e.getY(0.5),
                            e.getZ(), 2, 0.2, 0.2, 0.2, 0.05);
                }
            }
        }
        if (used % 10 == 0) { // a drill gnaws, it doesn't hammer
            // One point of durability every ten ticks, so a 160-tick dive costs about 16.
            stack.hurtAndBreak(1, player, slot(player, stack));
        }
    }

    /** The surfacing pop: rubble out of the ground, blast around the player. */
    private static void burst(ServerLevel level, Player player, ItemStack stack) {
        // Rubble uses the block under the feet, and dirt when that is air, which is likely just
        // after leaving the ground.
        BlockState ground = level.getBlockState(player.blockPosition().below());
        if (ground.isAir())
            ground = Blocks.DIRT.defaultBlockState();
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                player.getX(), player.getY(), player.getZ(), 60, 1.2, 0.4, 1.2, 0.3);
        level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                player.getX(), player.getY(), player.getZ(), 10, 1.0, 0.2, 1.0, 0.03);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                Undermaw.AUGER_BURST.get(), SoundSource.PLAYERS, 2.0f, 1.0f);

        // Example: 3.5 squared times 1.5 is 18.375, so a mob up to about 4.29 blocks away in 3D is
        // hit, within a search box of 3.5 horizontally and 2 vertically.
        double r2 = BURST_RADIUS * BURST_RADIUS * 1.5;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(BURST_RADIUS, 2.0, BURST_RADIUS),
                other -> isPrey(player, other))) {
            if (e.distanceToSqr(player) > r2)
                continue;
            if (e.hurtServer(level, player.damageSources().playerAttack(player), (float) TalviLorConfig.AUGER_BURST_DAMAGE.getAsDouble())) {
                Vec3 away = e.position().subtract(player.position()).multiply(1, 0, 1);
                // A mob at the same horizontal position would give a zero vector, so it gets a
                // fixed push along +x instead.
                Vec3 dir = away.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : away.normalize();
                e.push(dir.x * 0.6, 0.8, dir.z * 0.6);
                e.syncVelocity = true;
            }
        }
        stack.hurtAndBreak(2, player, slot(player, stack));
    }

    /** Moves a player stuck in the ground to free space: straight up first, then any
     *  nearby opening. */
    private static void surface(ServerLevel level, Player player) {
        AABB box = player.getBoundingBox();
        // Tries whole-block lifts from 1 to 48 blocks, keeping x and z.
        for (int up = 1; up <= 48; up++) {
            AABB test = box.move(0, up, 0);
            if (!insideGround(level, test)) {
                player.teleportTo(player.getX(), player.getY() + up, player.getZ());
                level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                        player.getX(), player.getY(), player.getZ(), 8, 0.6, 0.2, 0.6, 0.02);
                return;
            }
        }
        // Each larger cube repeats the inner positions; integer block offsets move the box, so the
        // player keeps their fractional position within a block.
        for (int r = 1; r <= 4; r++) { // any opening nearby will do
            for (BlockPos p : BlockPos.betweenClosed(player.blockPosition().offset(-r, -r, -r),
                    player.blockPosition().offset(r, r, r))) {
                AABB test = box.move(p.getX() - player.getBlockX(), p.getY() - player.getBlockY(),
                        p.getZ() - player.getBlockZ());
                if (!insideGround(level, test)) {
                    // Puts the feet at the free box's bottom, centred on its x and z.
                    player.teleportTo(test.getCenter().x, test.minY, test.getCenter().z);
                    return;
                }
            }
        }
    }

    private static boolean isPrey(Player player, LivingEntity e) {
        // Spares the driller, dead entities, every player, and any ownable entity whose owner is
        // this same player object.
        return e != player && e.isAlive() && !(e instanceof Player) && !(e instanceof OwnableEntity pet && pet.getOwner() == player);
    }

    private static EquipmentSlot slot(Player player, ItemStack stack) {
        // Compares by identity; any stack that isn't the exact offhand instance is charged to the
        // main hand.
        return player.getOffhandItem() == stack ? EquipmentSlot.OFFHAND : EquipmentSlot.MAINHAND;
    }

    // ---- immunity -----------------------------------------------------------------

    private static boolean isProtected(LivingEntity entity) {
        Long until = PROTECTED.get(entity.getUUID());
        // The check is inclusive, so the last game tick that was stored is still protected.
        return until != null && until >= entity.level().getGameTime();
    }

    /** Cancels in-wall and fall damage to players while drilling and shortly after. */
    private static void onDamage(LivingIncomingDamageEvent event) {
        LivingEntity e = event.getEntity();
        if (!(e instanceof Player))
            return;
        // Only in-wall and fall damage are cancelled; every other damage type still applies while
        // drilling.
        if ((event.getSource().is(DamageTypes.IN_WALL) || event.getSource().is(DamageTypeTags.IS_FALL))
                && (isDrilling(e) || isProtected(e))) {
            event.setCanceled(true);
        }
    }

    /** Cancels players' falls while drilling and shortly after. */
    private static void onFall(LivingFallEvent event) {
        if (event.getEntity() instanceof Player p && (isDrilling(p) || isProtected(p))) {
            // Zeroes the distance and also cancels the fall, so no fall damage or landing effects
            // come from it.
            event.setDistance(0);
            event.setCanceled(true);
        }
    }
}
