/*
 * Stand-in for Minecraft's AI-driven mob (net.minecraft.world.entity.Mob), reduced to what the mod calls.
 * A mob keeps its goal and target selectors (goals are registered in the constructor on the
 * server side), navigation, look/move/jump/body controls, sensing, target, the NoAI flag and its
 * experience reward. With its AI on, each server tick runs the target
 * goals, the goals, navigation, customServerAiStep and then the move, look and jump controls;
 * the body control turns the body every tick. With its AI off it does not travel.
 */
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;

import org.jspecify.annotations.Nullable;

public abstract class Mob extends LivingEntity {
    private static final int DEFAULT_MAX_HEAD_Y_ROT = 40;
    private static final int DEFAULT_AMBIENT_SOUND_INTERVAL = 80;

    protected final GoalSelector goalSelector = new GoalSelector();
    protected final GoalSelector targetSelector = new GoalSelector();
    protected LookControl lookControl;
    protected MoveControl moveControl;
    protected JumpControl jumpControl;
    protected PathNavigation navigation;
    protected int xpReward;
    private final BodyRotationControl bodyRotationControl;
    private final Sensing sensing;
    private @Nullable LivingEntity target;
    private boolean noAi;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.lookControl = new LookControl(this);
        this.moveControl = new MoveControl(this);
        this.jumpControl = new JumpControl(this);
        this.bodyRotationControl = createBodyControl();
        this.navigation = createNavigation(level);
        this.sensing = new Sensing(this);
        if (!level.isClientSide()) {
            registerGoals();
        }
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes()
                .add(Attributes.FOLLOW_RANGE)
                .add(Attributes.ATTACK_KNOCKBACK);
    }

    protected void registerGoals() {
    }

    protected BodyRotationControl createBodyControl() {
        return new BodyRotationControl(this);
    }

    protected PathNavigation createNavigation(Level level) {
        return new PathNavigation(this, level);
    }

    /** The mob's own server-side AI, run after its goals and navigation each tick its AI is on. */
    protected void customServerAiStep(ServerLevel level) {
    }

    /** The AI step, only with the AI on: target goals, goals, navigation, the mob's own step, the controls. Without AI it stands. */
    @Override
    protected void serverAiStep() {
        if (noAi) {
            this.xxa = 0.0F;
            this.zza = 0.0F;
            this.jumping = false;
            return;
        }
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        targetSelector.tick();
        goalSelector.tick();
        navigation.tick();
        customServerAiStep(level);
        moveControl.tick();
        lookControl.tick();
        jumpControl.tick();
    }

    /**
     * A mob with its AI off stays where it was placed: it does not travel, so neither gravity nor
     * knock-back nor shoving moves it (the mod's callers set NoAI to keep a mob still).
     */
    @Override
    protected boolean movesByTravel() {
        return !noAi;
    }

    /** After the living tick, the body control turns the body. */
    @Override
    public void tick() {
        super.tick();
        if (!isRemoved()) {
            bodyRotationControl.clientTick();
        }
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public LookControl getLookControl() {
        return lookControl;
    }

    public MoveControl getMoveControl() {
        return moveControl;
    }

    public JumpControl getJumpControl() {
        return jumpControl;
    }

    public Sensing getSensing() {
        return sensing;
    }

    public @Nullable LivingEntity getTarget() {
        return target;
    }

    /** Takes a new target unless a LivingChangeTargetEvent listener cancels the change. */
    public void setTarget(@Nullable LivingEntity target) {
        if (target == this.target) {
            return;
        }
        if (NeoForge.EVENT_BUS.post(new LivingChangeTargetEvent(this, target)).isCanceled()) {
            return;
        }
        this.target = target;
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    /** Keeps the mob from despawning; the stand-in despawns no mob, so nothing is kept. */
    public void setPersistenceRequired() {
    }

    /** The stand-in has no item pickup, so nothing is kept. */
    public void setCanPickUpLoot(boolean canPickUpLoot) {
    }

    public boolean removeWhenFarAway(double distanceSqr) {
        return true;
    }

    /** A melee hit on the target with the mob's attack damage; a landed hit knocks back by the attack knock-back. */
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        boolean hurt = target.hurtServer(level, damageSources().mobAttack(this), damage);
        if (hurt) {
            AttributeInstance knockback = getAttribute(Attributes.ATTACK_KNOCKBACK);
            double strength = knockback == null ? 0.0 : knockback.getValue();
            if (strength > 0.0 && target instanceof LivingEntity living) {
                double yaw = Math.toRadians(getYRot());
                living.knockback(strength * 0.5, Math.sin(yaw), -Math.cos(yaw), damageSources().mobAttack(this), damage);
            }
            setLastHurtMob(target);
        }
        return hurt;
    }

    @Override
    protected int getBaseExperienceReward(ServerLevel level) {
        return xpReward;
    }

    /** How far the head may turn from the body, in degrees. */
    public int getMaxHeadYRot() {
        return DEFAULT_MAX_HEAD_Y_ROT;
    }

    /** Ticks between ambient sounds. */
    public int getAmbientSoundInterval() {
        return DEFAULT_AMBIENT_SOUND_INTERVAL;
    }

    protected @Nullable SoundEvent getAmbientSound() {
        return null;
    }
}
