/*
 * Runs a short-lived sword-wielding mirror figure whose side depends on one synced owner
 * reference: when it is empty the echo is hostile, and when it is present the echo is bound to a
 * player. setOwner makes the echo friendly, resets its lifetime from config and raises its stats.
 * From then on isFriendly steers targeting, alliances, damage immunities and EchoGoal's melee.
 * Each server aiStep counts the lifetime down and calls shatterAway when the lifetime reaches zero
 * or a friendly echo's owner cannot be found in the level. Death goes through the same method,
 * whose removed-check keeps it from running twice.
 */
package dev.talvilor.hollowtwin;

import dev.talvilor.TalviLorConfig;

import java.util.EnumSet;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A short-lived afterimage of the Hollow Twin.
 *
 * <p>Hostile echoes side with the Twin and hunt players. An echo bound to a player
 * becomes friendly, fights monsters for its owner and shatters once its owner is gone
 * or its lifetime runs out.
 */
public class MirrorEcho extends MirrorFigure {
    /**
     * Synced so that clients see the same friendliness and skinOwner as the server. It is defined
     * with an empty default, so every new echo starts hostile until setOwner runs.
     */
    private static final EntityDataAccessor<Optional<EntityReference<LivingEntity>>> DATA_OWNER =
            SynchedEntityData.defineId(MirrorEcho.class, EntityDataSerializers.OPTIONAL_LIVING_ENTITY_REFERENCE);

    /** Default lifetime in ticks of a hostile echo. */
    static final int HOSTILE_LIFETIME = 600;
    static final int FRIENDLY_LIFETIME = 1200;
    static final double FRIENDLY_HEALTH = 60.0;
    static final double FRIENDLY_ARMOR = 14.0;
    static final double FRIENDLY_TOUGHNESS = 4.0;
    static final float FRIENDLY_DAMAGE = 10.0F;
    static final float SHATTER_DAMAGE = 8.0F;
    static final double SHATTER_RADIUS = 4.0;

    /** Ticks left before the echo shatters; saved with the entity. */
    private int lifetime = HOSTILE_LIFETIME;

    /**
     * Every echo starts with an unglinted diamond sword; setOwner later replaces it with the
     * glinting one.
     */
    public MirrorEcho(EntityType<? extends MirrorEcho> type, Level level) {
        super(type, level);
        hold(EquipmentSlot.MAINHAND, sword(false));
    }

    /**
     * Base stats of a hostile echo. setOwner later overwrites health, armor, toughness, knockback
     * resistance and speed for friendly echoes.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 16.0)
                .add(Attributes.MOVEMENT_SPEED, 0.28)
                .add(Attributes.ATTACK_DAMAGE, 4.0)
                .add(Attributes.FOLLOW_RANGE, 32.0)
                .add(Attributes.STEP_HEIGHT, 0.6);
    }

    /**
     * Both target goals are registered on every echo, and their predicates read isFriendly on each
     * check. An echo bound after spawning therefore stops hunting players and starts hunting
     * monsters without any goals being re-registered.
     */
    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new EchoGoal());
        targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, Player.class, false,
                (t, l) -> !isFriendly()));
        // Friendly echoes hunt monsters, except creepers and mirror figures allied to them.
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Monster.class, false,
                (t, l) -> isFriendly() && !(t instanceof Creeper)
                        && !(t instanceof MirrorFigure ally && ally.isAlliedTo(this))));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // super must run first so that DATA_ACTION is also defined; every accessor has to be
        // defined before anything reads it.
        super.defineSynchedData(builder);
        builder.define(DATA_OWNER, Optional.empty());
    }

    /** Binds the echo to a player, making it friendly and applying the configured stats. */
    void setOwner(Player owner) {
        // Writing the owner first makes isFriendly true at once, both for the target predicates
        // and for the owner check in the next aiStep.
        entityData.set(DATA_OWNER, Optional.of(EntityReference.of(owner)));
        // Replaces the remaining lifetime rather than adding to it, so a half-expired hostile echo
        // gets the full configured friendly lifetime.
        lifetime = TalviLorConfig.ECHO_LIFETIME.getAsInt();
        // Goes through setBase, which silently skips any attribute this entity lacks.
        setBase(Attributes.MAX_HEALTH, TalviLorConfig.ECHO_HEALTH.getAsDouble());
        setBase(Attributes.ARMOR, TalviLorConfig.ECHO_ARMOR.getAsDouble());
        setBase(Attributes.ARMOR_TOUGHNESS, FRIENDLY_TOUGHNESS);
        setBase(Attributes.KNOCKBACK_RESISTANCE, 0.6);
        setBase(Attributes.MOVEMENT_SPEED, 0.31);
        // Fills health to the new maximum; without this call the echo would keep its hostile
        // health of at most 16.
        setHealth(getMaxHealth());
        // Friendly echoes wield a glinting sword.
        hold(EquipmentSlot.MAINHAND, sword(true));
    }

    private void setBase(Holder<Attribute> attribute, double value) {
        // getAttribute returns null for an attribute missing from the entity's supplier, and the
        // value is then dropped.
        AttributeInstance instance = getAttribute(attribute);
        if (instance != null) {
            instance.setBaseValue(value);
        }
    }

    /**
     * Read-only view of the countdown that aiStep decrements.
     */
    int lifetimeLeft() {
        return lifetime;
    }

    /** Draws the mob's aggression onto a friendly echo. */
    void taunt(Mob mob) {
        // Uses the same exclusions as the monster target goal, so a struck creeper or mirror
        // figure is never pulled onto the echo.
        if (isFriendly() && mob.isAlive() && !(mob instanceof MirrorFigure) && !(mob instanceof Creeper)) {
            mob.setTarget(this);
        }
    }

    public boolean isFriendly() {
        // Friendliness comes only from the owner reference; no separate flag needs to be kept in
        // step with it.
        return entityData.get(DATA_OWNER).isPresent();
    }

    @Override
    public @Nullable UUID skinOwner() {
        // The owner's UUID also picks the skin that clients render, so hostile echoes return null.
        return entityData.get(DATA_OWNER).map(EntityReference::getUUID).orElse(null);
    }

    /** The owning player, or null when there is none or it isn't in this level. */
    private @Nullable Player owner() {
        UUID id = skinOwner();
        // getPlayerByUUID searches only this level's players, so an owner who has left the level
        // yields null, and aiStep then shatters a friendly echo.
        return id == null ? null : level().getPlayerByUUID(id);
    }

    @Override
    public boolean isEcho() {
        return true;
    }

    @Override
    protected boolean considersEntityAsAlly(Entity other) {
        if (isFriendly()) {
            return other instanceof Player
                    || other instanceof MirrorEcho echo && echo.isFriendly()
                    || super.considersEntityAsAlly(other);
        }
        // Hostile echoes side with the Twin and with other hostile echoes.
        return other instanceof HollowTwinEntity
                || other instanceof MirrorEcho echo && !echo.isFriendly()
                || super.considersEntityAsAlly(other);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // The lifetime and owner checks run only on the server and only while the echo is alive; a
        // dying echo is handled by die instead.
        if (!(level() instanceof ServerLevel level) || !isAlive()) {
            return;
        }
        // Pre-decrement: an echo with a lifetime of 600 shatters on its 600th server tick, and a
        // loaded value of 0 or less shatters on the first tick.
        if (--lifetime <= 0) {
            shatterAway(level);
            // Return so that an echo which has already shattered skips the owner check.
            return;
        }
        // A friendly echo shatters once its owner is gone.
        if (isFriendly() && owner() == null) {
            shatterAway(level);
        }
    }

    /** Shatters the echo and removes it; a friendly echo also bursts into damaging shards. */
    void shatterAway(ServerLevel level) {
        // This guard keeps a second call from doing anything, because discard has already marked
        // the entity removed. die and aiStep can both reach this method.
        if (isRemoved()) {
            return;
        }
        // The burst and sound always play, while only a friendly echo deals shard damage. discard
        // comes last, so the position and owner can still be read while the shards hit.
        shatter(level, 24);
        if (isFriendly()) {
            shardBurst(level);
        }
        discard();
    }

    /** Damages and knocks back nearby enemies when a friendly echo shatters. */
    private void shardBurst(ServerLevel level) {
        // The owner is looked up once before the loop. When the owner is present, damage is
        // credited to them through indirectMagic; otherwise it is plain magic.
        Player owner = owner();
        // The inflated box is only a coarse filter, and the predicate keeps only living Enemy
        // entities that are not allied to the echo.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(SHATTER_RADIUS),
                e -> e != this && e.isAlive() && e instanceof Enemy && !isAlliedTo(e))) {
            // Trims the box corners. An entity 3 blocks off along both x and z has a squared
            // distance of 18, which is over 16, so it is skipped.
            if (e.distanceToSqr(this) > SHATTER_RADIUS * SHATTER_RADIUS) {
                continue;
            }
            DamageSource source = owner != null ? damageSources().indirectMagic(this, owner)
                    : damageSources().magic();
            // Knockback applies only when the hit landed, so targets that reject the damage are
            // not pushed.
            if (e.hurtServer(level, source, (float) TalviLorConfig.ECHO_SHATTER_DAMAGE.getAsDouble())) {
                // The push direction is horizontal only. When the two entities almost overlap
                // (squared length at most 1.0E-4), normalizing is skipped and the tiny vector
                // gives a nearly pure upward push.
                Vec3 away = e.position().subtract(position()).multiply(1, 0, 1);
                if (away.lengthSqr() > 1.0E-4) {
                    away = away.normalize();
                }
                e.push(away.x * 0.7, 0.3, away.z * 0.7);
                e.syncVelocity = true;
            }
        }
        // The large shard cloud plays even when no entity was hit.
        level.sendParticles(HollowTwin.MIRROR_SHARD.get(), getX(), getY(0.5), getZ(), 40, 1.2, 0.6, 1.2, 0.35);
    }

    @Override
    public void die(DamageSource source) {
        // The echo shatters and is discarded right after death handling, so its body disappears at
        // once.
        super.die(source);
        if (level() instanceof ServerLevel level) {
            shatterAway(level);
        }
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        // Immunities are checked before super.hurtServer, so rejected damage never reaches health
        // or the hurt particles. Returning false also tells strike that the hit missed.
        if (isFriendly()) {
            // Friendly echoes ignore damage caused by players.
            if (source.getEntity() instanceof Player) {
                return false;
            }
            // They are also immune to fire, falling, drowning and suffocation.
            if (source.is(DamageTypeTags.IS_FIRE) || source.is(DamageTypeTags.IS_FALL)
                    || source.is(DamageTypeTags.IS_DROWNING) || source.is(DamageTypes.IN_WALL)) {
                return false;
            }
        }
        // Small shard puff, only when damage actually landed.
        boolean hurt = super.hurtServer(level, source, damage);
        if (hurt) {
            level.sendParticles(HollowTwin.MIRROR_SHARD.get(), getX(), getY(0.6), getZ(), 6, 0.25, 0.4, 0.25, 0.15);
        }
        return hurt;
    }

    @Override
    protected int getBaseExperienceReward(ServerLevel level) {
        // Echoes never give experience.
        return 0;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Only the lifetime is written here; the owner reference is not.
        output.putInt("Lifetime", lifetime);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // A missing tag falls back to the hostile default of 600 ticks.
        lifetime = input.getIntOr("Lifetime", HOSTILE_LIFETIME);
    }

    /**
     * Melee AI: friendly echoes follow their owner and take up its fights; every echo
     * chases its target and cuts with alternating slashes.
     */
    private final class EchoGoal extends Goal {
        /**
         * ticks counts frames of the current slash; cooldown counts down every tick, even below
         * zero; backhand alternates between the two slash actions.
         */
        private int ticks;
        private int cooldown;
        private boolean backhand;

        EchoGoal() {
            // Claims MOVE and LOOK, so this goal alone steers and aims the echo while it runs.
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // The goal runs the whole time the echo lives, so all target handling happens inside
            // tick.
            return isAlive();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            // Ticking every game tick keeps the slash frame count exact.
            return true;
        }

        @Override
        public void tick() {
            if (!(level() instanceof ServerLevel level)) {
                return;
            }
            cooldown--;
            LivingEntity target = getTarget();
            // Drops a dead target or one that is now allied, such as a player the echo was hunting
            // before it was bound.
            if (target != null && (!target.isAlive() || isAlliedTo(target))) {
                setTarget(null);
                target = null;
            }
            Player owner = owner();

            // A friendly echo takes its owner's fights as its own.
            if (isFriendly() && owner != null && target == null) {
                // Prefers whoever last hurt the owner, then whoever the owner last hurt. The value
                // 400 is 20 blocks squared.
                LivingEntity threat = owner.getLastHurtByMob();
                if (threat == null || isAlliedTo(threat)) {
                    threat = owner.getLastHurtMob();
                }
                if (threat != null && threat.isAlive() && !isAlliedTo(threat)
                        && threat.distanceToSqr(MirrorEcho.this) < 400.0) {
                    setTarget(threat);
                }
            }

            // While a slash plays, the echo turns toward the target during ticks 1 to 4, strikes
            // on tick 5 and is freed on tick 10. Movement and new attacks are skipped until then.
            if (getAction() != Action.NONE) {
                ticks++;
                if (target != null && ticks < 5) {
                    faceTowards(target.position());
                }
                if (ticks == 5) {
                    // Friendly echoes use the configured damage and hostile ones a flat 4, both
                    // with knockback 0.4, no crit and reach 3.
                    if (strike(level, target, isFriendly() ? (float) TalviLorConfig.ECHO_DAMAGE.getAsDouble() : 4.0F, 0.4, false, 3.0)) {
                        if (target instanceof Mob mob) {
                            taunt(mob); // draws the struck mob onto the echo
                        }
                    }
                }
                if (ticks >= 10) {
                    setAction(Action.NONE);
                    // Friendly echoes wait 8 ticks between slashes and hostile ones 16, counted
                    // down at the top of tick.
                    cooldown = isFriendly() ? 8 : 16;
                }
                return;
            }

            if (target == null) {
                setSprinting(false);
                // Without a target, return to the owner, teleporting when far away.
                if (owner != null && distanceToSqr(owner) > 16.0) {
                    // Walks to the owner beyond 4 blocks (16 squared) and teleports beyond 24
                    // blocks.
                    if (distanceToSqr(owner) > 24.0 * 24.0) {
                        teleportTo(owner.getX(), owner.getY(), owner.getZ());
                    } else {
                        getNavigation().moveTo(owner, 1.2);
                    }
                }
                return;
            }
            getLookControl().setLookAt(target, 40.0F, 40.0F);
            // Starts a slash within 2.8 blocks horizontally once the cooldown is over. backhand
            // starts false and is flipped first, so the opening slash is SLASH_2.
            if (horizontalDistance(target) <= 2.8 && cooldown <= 0) {
                getNavigation().stop();
                ticks = 0;
                backhand = !backhand;
                setAction(backhand ? Action.SLASH_2 : Action.SLASH_1);
            } else {
                // Otherwise sprints toward the target, re-issuing the path every tick so it
                // follows a moving target.
                getNavigation().moveTo(target, 1.1);
                setSprinting(true);
            }
        }
    }
}
