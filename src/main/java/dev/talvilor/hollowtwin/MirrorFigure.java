/*
 * Base for player-shaped mirror mobs. It keeps one synced combat Action, times animations from the
 * last change of that action, records client-side afterimage poses, and provides sword equipping,
 * facing, arc checks, strikes and shatter effects. Subclasses call setAction; the synced write
 * triggers onSyncedDataUpdated, which resets actionStart so that actionTime restarts at zero.
 * strike is the melee entry point: it checks reach, height and facing before dealing damage, then
 * plays effects and hurts bystanders. Figures use player sounds, drop no equipment, and cannot
 * ride or use portals.
 */
package dev.talvilor.hollowtwin;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Shared base of the Hollow Twin's player-shaped mirror figures.
 *
 * <p>Provides the synced {@link Action}, client-side afterimages, sword strikes and
 * shattering. {@link #skinOwner()} names the player whose skin the figure wears.
 */
public abstract class MirrorFigure extends Monster {
    /** Combat actions, synced to clients by ordinal. */
    public enum Action {
        /**
         * Ordinals are the synced values, so reordering or inserting constants changes what
         * clients decode. NONE must stay at 0 to match the synced default.
         */
        NONE,
        SLASH_1,
        SLASH_2,
        SLASH_3,
        CRIT,
        LUNGE_WINDUP,
        LUNGE,
        SPIN,
        AXE,
        BOW,
        VOLLEY,
        BLOCK,
        SHIELD_BROKEN,
        PEARL,
        PILLAR,
        BRIDGE,
        CLUTCH,
        EAT,
        TAUNT,
        TOTEM,
        SUMMON,
        DYING;

        static Action byId(int id) {
            Action[] all = values();
            // Out-of-range ids such as -1 or 99 decode to NONE instead of throwing.
            return id >= 0 && id < all.length ? all[id] : NONE;
        }
    }

    private static final EntityDataAccessor<Integer> DATA_ACTION =
            SynchedEntityData.defineId(MirrorFigure.class, EntityDataSerializers.INT);

    /**
     * tickCount at the last change of DATA_ACTION; only onSyncedDataUpdated sets it.
     */
    private int actionStart;

    /** Recent poses for afterimages, recorded on the client during lunges, crits and spins. */
    public final Deque<Ghost> ghosts = new ArrayDeque<>();

    /**
     * born holds the tickCount at capture and is used to expire the ghost after 8 ticks.
     */
    public record Ghost(double x, double y, double z, float bodyYaw, int born) {}

    protected MirrorFigure(EntityType<? extends MirrorFigure> type, Level level) {
        super(type, level);
        // Figures never pick up items, so the sword a subclass equips stays in place.
        setCanPickUpLoot(false);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_ACTION, 0);
    }

    public Action getAction() {
        return Action.byId(entityData.get(DATA_ACTION));
    }

    void setAction(Action action) {
        entityData.set(DATA_ACTION, action.ordinal());
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Restart the animation clock whenever the action changes.
        if (DATA_ACTION.equals(key)) {
            actionStart = tickCount;
        }
    }

    /** Ticks since the current action began, with a partial frame for smooth rendering. */
    public float actionTime(float partialTicks) {
        // Example: an action that changed at tick 100, read at tick 103 with partialTicks 0.5,
        // gives 3.5.
        return tickCount - actionStart + partialTicks;
    }

    /** The player whose skin this figure wears, or null for none. */
    public abstract @Nullable UUID skinOwner();

    /** Combat phase; at 2 and above strikes add enchanted-hit particles. */
    public int getPhase() {
        return 1;
    }

    /** Whether this figure is an echo. */
    public boolean isEcho() {
        return false;
    }

    protected boolean leavesAfterimages() {
        Action a = getAction();
        // Only the three fast actions leave afterimages.
        return a == Action.LUNGE || a == Action.CRIT || a == Action.SPIN;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (level().isClientSide()) {
            // Afterimages are tracked on the client only; each lives 8 ticks, at most 5 at once.
            while (!ghosts.isEmpty() && tickCount - ghosts.peekFirst().born() > 8) {
                ghosts.pollFirst();
            }
            // One pose every other tick. With expiry after 8 ticks, ghosts aged 0, 2, 4, 6 and 8
            // survive, which is exactly the cap of 5.
            if (isAlive() && leavesAfterimages() && tickCount % 2 == 0) {
                ghosts.addLast(new Ghost(getX(), getY(), getZ(), yBodyRot, tickCount));
                if (ghosts.size() > 5) {
                    ghosts.pollFirst();
                }
            }
        }
    }

    static ItemStack sword(boolean glint) {
        ItemStack sword = new ItemStack(Items.DIAMOND_SWORD);
        if (glint) {
            // The glint is forced through a component, without adding any enchantment.
            sword.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        }
        return sword;
    }

    /** Equips the stack unless the slot already holds an identical one. */
    void hold(EquipmentSlot slot, ItemStack stack) {
        ItemStack current = getItemBySlot(slot);
        // Equal stacks are skipped, so repeated calls do not replace the slot.
        if (!ItemStack.isSameItemSameComponents(current, stack)) {
            setItemSlot(slot, stack);
        }
    }

    void swingArm() {
        swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean killedByPlayer) {
        // Figures never drop their equipment.
    }

    void faceTowards(Vec3 point) {
        // atan2 gives the angle measured from +x toward +z, and subtracting 90 converts it to yaw.
        // A point straight along +z gives 90 - 90 = 0.
        float yaw = (float) (Mth.atan2(point.z - getZ(), point.x - getX()) * Mth.RAD_TO_DEG) - 90.0F;
        setYRot(yaw);
        // Body and head are set too, so the figure turns at once instead of easing round.
        yBodyRot = yaw;
        yHeadRot = yaw;
    }

    boolean isInFront(LivingEntity target, double maxAngle) {
        Vec3 to = target.position().subtract(position()).multiply(1, 0, 1);
        // A target less than 0.1 block away horizontally counts as in front.
        if (to.lengthSqr() < 0.01) {
            return true;
        }
        Vec3 look = Vec3.directionFromRotation(0.0F, yBodyRot);
        // Only body yaw is used. The clamp keeps acos defined despite rounding, and maxAngle 80
        // allows a 160-degree arc.
        return Math.toDegrees(Math.acos(Mth.clamp(to.normalize().dot(look), -1.0, 1.0))) <= maxAngle;
    }

    double horizontalDistance(LivingEntity target) {
        double dx = target.getX() - getX();
        double dz = target.getZ() - getZ();
        // Ignores height, which strike checks separately.
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Swings at the target; if it is in reach and in front, hits it and staggers
     * bystanders. Returns whether the hit landed.
     */
    boolean strike(ServerLevel level, @Nullable LivingEntity target, float damage, double knockback, boolean crit, double reach) {
        if (target == null || !target.isAlive()) {
            return false;
        }
        // Reach is measured to the target's edge. A target 3.5 blocks away with width 0.6 is 3.2
        // out, which is beyond a reach of 3. A height gap over 2.6 also misses.
        if (horizontalDistance(target) - target.getBbWidth() / 2.0F > reach || Math.abs(target.getY() - getY()) > 2.6) {
            return false;
        }
        if (!isInFront(target, 80)) {
            return false;
        }
        // The arm swings even if the damage is then rejected.
        swingArm();
        // A rejected hit plays the no-damage sound and counts as a miss, so callers skip their
        // follow-ups.
        if (!target.hurtServer(level, damageSources().mobAttack(this), damage)) {
            playSound(SoundEvents.PLAYER_ATTACK_NODAMAGE, 1.0F, 1.0F);
            return false;
        }
        float yaw = getYRot() * Mth.DEG_TO_RAD;
        // Pushes the target along the figure's facing yaw; the sweep below uses the same
        // direction.
        target.knockback(knockback, Mth.sin(yaw), -Mth.cos(yaw), damageSources().mobAttack(this), damage);
        target.syncVelocity = true;
        setLastHurtMob(target);

        // Crits get the crit sound, knockback above 0.8 the knockback sound, and anything else the
        // sweep sound.
        SoundEvent sound = crit ? SoundEvents.PLAYER_ATTACK_CRIT
                : knockback > 0.8 ? SoundEvents.PLAYER_ATTACK_KNOCKBACK : SoundEvents.PLAYER_ATTACK_SWEEP;
        level.playSound(null, getX(), getY(), getZ(), sound, getSoundSource(), 1.0F, 0.9F + random.nextFloat() * 0.2F);
        // A point 1.1 blocks ahead at chest height, where the sweep particle is drawn.
        Vec3 front = position().add(Vec3.directionFromRotation(0.0F, getYRot()).scale(1.1)).add(0, 1, 0);
        if (crit) {
            level.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY(0.6), target.getZ(), 14, 0.3, 0.4, 0.3, 0.3);
        } else {
            level.sendParticles(ParticleTypes.SWEEP_ATTACK, front.x, front.y, front.z, 1, 0, 0, 0, 0);
        }
        if (getPhase() >= 2) {
            level.sendParticles(ParticleTypes.ENCHANTED_HIT, target.getX(), target.getY(0.6), target.getZ(), 8, 0.3, 0.4, 0.3, 0.2);
        }
        // Sweep: nearby non-allies are knocked back and lightly hurt.
        for (LivingEntity near : level.getEntitiesOfClass(LivingEntity.class, target.getBoundingBox().inflate(1.0, 0.25, 1.0),
                e -> e != this && e != target && e.isAlive() && !(e instanceof MirrorFigure) && !isAlliedTo(e))) {
            // Creative and spectator players are left out of the sweep.
            if (near instanceof Player p && (p.isCreative() || p.isSpectator())) {
                continue;
            }
            near.knockback(0.4, Mth.sin(yaw), -Mth.cos(yaw), damageSources().mobAttack(this), 1.0F);
            // Bystanders take 1 plus a quarter of the hit: 10 damage gives 3.5.
            near.hurtServer(level, damageSources().mobAttack(this), 1.0F + damage * 0.25F);
        }
        return true;
    }

    /** Bursts mirror shards and glass from the body and plays the shatter sound. */
    void shatter(ServerLevel level, int shards) {
        // The burst is centred at 55% of the body height.
        Vec3 c = position().add(0, getBbHeight() * 0.55, 0);
        level.sendParticles(HollowTwin.MIRROR_SHARD.get(), c.x, c.y, c.z, shards, 0.3, 0.6, 0.3, 0.25);
        // Half as many glass particles as shards, so 24 shards give 12.
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.GLASS.defaultBlockState()),
                c.x, c.y, c.z, shards / 2, 0.3, 0.6, 0.3, 0.1);
        level.playSound(null, c.x, c.y, c.z, HollowTwin.SHATTER.get(), getSoundSource(), 1.4F, 0.8F + random.nextFloat() * 0.3F);
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        // Figures use player hurt and death sounds and make no ambient sound.
        return SoundEvents.PLAYER_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.PLAYER_DEATH;
    }

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        return null;
    }

    @Override
    public int getMaxHeadYRot() {
        // The head can turn up to 75 degrees from the body.
        return 75;
    }

    @Override
    protected boolean canRide(Entity vehicle) {
        // Figures can never ride a vehicle, and canUsePortal below keeps them out of portals.
        return false;
    }

    @Override
    public boolean canUsePortal(boolean ignorePassenger) {
        return false;
    }
}
