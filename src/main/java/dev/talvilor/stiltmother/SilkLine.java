/*
 * Implements a short-lived silk strand entity spawned at the far end of a spinneret shot. Its
 * owner's entity id and whether it anchored are stored in synced data, so client rendering can
 * read them without saving anything to disk. reach and slack give the client render values from
 * the tick count. The server tick discards the line on timeout, when the owner dies or leaves, or
 * when it reaches the player. A missed line is dragged down and back toward the owner's hand each
 * tick until it is close enough to remove.
 */
package dev.talvilor.stiltmother;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Never saved and immune to damage, so each line exists only for a single shot.
 */
public class SilkLine extends Entity {

    /** Ticks for the shot to reach its target. */
    public static final int SHOOT_TICKS = 3;
    /** Max lifetime of an anchored line. */
    public static final int HOLD_TICKS = 16;
    /** Max lifetime of a missed shot. */
    public static final int MISS_TICKS = 18;

    /**
     * Stores the entity id rather than a reference, so the client can look the owner up with
     * owner().
     */
    private static final EntityDataAccessor<Integer> DATA_OWNER =
            SynchedEntityData.defineId(SilkLine.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_ANCHORED =
            SynchedEntityData.defineId(SilkLine.class, EntityDataSerializers.BOOLEAN);

    public SilkLine(EntityType<? extends SilkLine> type, Level level) {
        super(type, level);
        // noPhysics skips collision with blocks, so a line set at a point on a block face stays
        // where it was placed.
        this.noPhysics = true;
    }

    /** Server-only entry: spawns a line ending at the given point. */
    static void shoot(ServerLevel level, Player owner, Vec3 end, boolean anchored) {
        // The owner and anchored flag are set before the entity is added, so the first synced
        // state already carries them.
        SilkLine line = new SilkLine(Stiltmother.SILK_LINE.get(), level);
        line.setPos(end.x, end.y, end.z);
        line.entityData.set(DATA_OWNER, owner.getId());
        line.entityData.set(DATA_ANCHORED, anchored);
        level.addFreshEntity(line);
    }

    public @Nullable Player owner() {
        // Returns null when the id is −1, or when it resolves to no entity or to a non-player.
        return level().getEntity(entityData.get(DATA_OWNER)) instanceof Player player ? player : null;
    }

    public boolean anchored() {
        return entityData.get(DATA_ANCHORED);
    }

    /** Extension fraction 0..1 during the shot flight, with partial-tick smoothing (client render side). */
    public float reach(float partialTicks) {
        // For example, at tick 1 with partial tick 0.5 the line is 1.5 / 3 = 0.5 extended, and
        // from tick 3 on it stays at 1.
        return Math.min(1f, (tickCount + partialTicks) / SHOOT_TICKS);
    }

    /** Visual slack 0..1 of a missed line after its flight; always 0 for anchored lines. */
    public float slack(float partialTicks) {
        if (anchored()) {
            return 0;
        }
        // Slack grows from 0 at tick 3 to 1 at tick 8; for example, at tick 5 it is (5 − 3) / 5 =
        // 0.4.
        return Math.max(0, Math.min(1, (tickCount + partialTicks - SHOOT_TICKS) / 5f));
    }

    @Override
    public void tick() {
        // super.tick advances tickCount, which the timeout and both render curves depend on.
        super.tick();
        if (!(level() instanceof ServerLevel)) {  //anchoring was decided server-side, so the client has nothing to track here
            return;
        }
        Player owner = owner();
        boolean anchored = anchored();
        // An anchored line ends after tick 16 and a missed one after tick 18.
        boolean timedOut = tickCount > (anchored ? HOLD_TICKS : MISS_TICKS);
        // The squared distance is compared with 3600, so an owner more than 60 blocks away ends
        // the line.
        if (owner == null || !owner.isAlive() || timedOut || owner.distanceToSqr(this) > 60 * 60) {
            discard();
            return;
        }
        if (anchored) {
            // Touching the anchor ends the line early.
            if (tickCount > SHOOT_TICKS && owner.getBoundingBox().inflate(0.8).contains(position())) {
                discard();
            }
        } else if (tickCount > SHOOT_TICKS + 1) {
            // The missed strand goes slack, falls toward the player, and is reeled back into the hand.
            Vec3 hand = owner.getEyePosition().add(0, -0.45, 0);
            Vec3 back = hand.subtract(position());
            // Less than 1 block from the hand, the line is removed instead of being moved again.
            if (back.lengthSqr() < 1) {
                discard();
                return;
            }
            // Each tick covers 20% of the remaining distance and also drops by 0.18, so the path
            // sags as it returns.
            Vec3 p = position().add(back.scale(0.2)).add(0, -0.18, 0);
            setPos(p.x, p.y, p.z);
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // A starting value of −1 makes owner() return null until shoot sets a real id.
        builder.define(DATA_OWNER, -1);
        builder.define(DATA_ANCHORED, false);
    }

    /**
     * Nothing is stored, which matches shouldBeSaved returning false.
     */
    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        // Returning false means the line ignores all damage and is never knocked away.
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // Lines aren't written with the chunk, so none are left over after a reload.
        return false;
    }
}
