/*
 * Stand-in for Minecraft's living entity (net.minecraft.world.entity.LivingEntity), reduced to what the mod calls.
 * Keeps health, attributes (one instance per attribute, made from the set the game's one table
 * holds for the entity type: its vanilla class's or the one a mod gave), active effects, equipment,
 * the item in use, the last attacker and victim, and the hurt/death counters. Each tick it
 * breathes, its effects run down, the item in use ticks and aiStep runs (the AI step on the
 * server, then travel: walking, gravity and drag); once dead it runs tickDeath. hurtServer is the
 * damage pipeline: invulnerability, LivingIncomingDamageEvent, a raised shield, the hurt cooldown,
 * armour, one setHealth call, knock-back and death, which posts LivingDeathEvent and drops the
 * type's loot.
 */
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlocksAttacks;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

import standin.LootTables;

import org.jspecify.annotations.Nullable;

public abstract class LivingEntity extends Entity {
    private final AttributeSupplier attributeDefaults;
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    protected boolean dead;
    public int hurtTime;
    public int deathTime;
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    private HumanoidArm mainArm = HumanoidArm.RIGHT;
    private boolean swinging;
    private int swingTime;
    private int swingDuration;
    private float attackAnim;
    private float oAttackAnim;
    private ItemStack useItem = ItemStack.EMPTY;
    private int useItemRemaining;
    private InteractionHand usedItemHand = InteractionHand.MAIN_HAND;
    private @Nullable LivingEntity lastHurtByMob;
    private @Nullable LivingEntity lastHurtMob;
    /** The full amount of the last hit that landed; during the hurt cooldown a hit lands only by what it exceeds. */
    private float lastHurt;
    /** The tickCount at which a living attacker last hurt the entity. */
    private int lastHurtByMobTimestamp;
    /** The walking input (sideways, up, forward) the controls or the player give, and the walking speed. */
    public float xxa;
    public float yya;
    public float zza;
    private float speed;
    protected boolean jumping;

    /** Ticks of the hurt cooldown a landed hit starts (half a second), and of the red hurt flash. */
    private static final int HURT_COOLDOWN = 10;
    /** Smoke puffs shown when a dead body is removed. */
    private static final int POOF_PARTICLES = 20;
    private static final int HURT_FLASH = 10;
    /** A dead entity lies this many ticks before it is removed. */
    private static final int DEATH_TICKS = 20;
    /** Downward speed gained each tick, and the slower fall under Slow Falling. */
    private static final double GRAVITY = 0.08;
    private static final double SLOW_FALL_GRAVITY = 0.01;
    /** Sideways motion kept each tick on the ground and in the air; vertical motion kept in the air. */
    private static final float GROUND_DRAG = 0.6F;
    private static final float AIR_DRAG = 0.91F;
    private static final double VERTICAL_DRAG = 0.98;
    /** Motion kept each tick in water and in lava, and the swimming push. */
    private static final float WATER_DRAG = 0.8F;
    private static final float LAVA_DRAG = 0.5F;
    private static final float SWIM_SPEED = 0.02F;
    private static final double JUMP_POWER = 0.42;
    /** On something climbable an entity slides down no faster than this, and climbs this fast against a wall. */
    private static final double CLIMB_SPEED = 0.2;
    /** Knock-back of a hit that has a direct attacker. */
    private static final double HIT_KNOCKBACK = 0.4;
    /** Each armour point takes 4% off a hit, up to 20 points (80%). */
    private static final double ARMOR_CAP = 20.0;
    private static final double ARMOR_FULL = 25.0;
    /** Falls up to this far do no harm; each block beyond deals a point of damage. */
    private static final double SAFE_FALL = 3.0;
    /** Under water the air runs out a tick at a time; at this much below zero drowning deals its damage. */
    private static final int DROWN_AT = -20;
    private static final float DROWN_DAMAGE = 2.0F;
    private static final int AIR_REFILL = 4;
    private static final float VOID_DAMAGE = 4.0F;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier registered = EntityAttributeCreationEvent.getSupplier(type);
        if (registered == null) throw new IllegalStateException("No attributes were given for " + type);
        this.attributeDefaults = registered;
        setHealth(getMaxHealth());
    }

    /** The attributes every living entity has, at their default values. */
    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR)
                .add(Attributes.ARMOR_TOUGHNESS)
                .add(Attributes.STEP_HEIGHT);
    }

    // ---- attributes ----

    /** The entity's instance of the attribute, or null when the entity does not have it. */
    public @Nullable AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.computeIfAbsent(attribute, attributeDefaults::createInstance);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        AttributeInstance instance = getAttribute(attribute);
        if (instance == null) {
            throw new IllegalArgumentException("Entity " + getType() + " has no attribute " + attribute.value());
        }
        return instance.getValue();
    }

    public int getArmorValue() {
        return (int) Math.floor(getAttributeValue(Attributes.ARMOR));
    }

    public float getScale() {
        return 1.0F;
    }

    // ---- health ----

    public float getHealth() {
        return health;
    }

    /** Sets the health, kept between 0 and the maximum. */
    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, getMaxHealth()));
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    /** Adds health to a living entity; a dead one stays dead. */
    public void heal(float amount) {
        float current = getHealth();
        if (current > 0.0F) {
            setHealth(current + amount);
        }
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0.0F;
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean isPushable() {
        return isAlive();
    }

    // ---- damage and death ----

    /** Called when a blocking item takes a hit. */
    protected void blockUsingItem(ServerLevel level, LivingEntity attacker, DamageSource source, float amount,
            boolean blocked) {
    }

    /**
     * The damage pipeline. Nothing happens to an entity invulnerable to the source or already
     * dying, nor when a LivingIncomingDamageEvent listener cancels the hit (the amount is the
     * event's), nor when a raised shield stops it. During the hurt cooldown a hit lands only by what it exceeds the hit that started
     * it (and not at all when it does not). Armour then takes its share unless the type bypasses
     * armour, and health drops through one setHealth call. The attacker is remembered, a hit with
     * a direct attacker knocks back, and at no health the entity dies. True when the hit landed.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableTo(level, source) || isDeadOrDying()) {
            return false;
        }
        LivingIncomingDamageEvent event = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (event.isCanceled()) {
            return false;
        }
        amount = event.getAmount();
        if (amount <= 0.0F || blockedByShield(level, source, amount)) {
            return false;
        }
        boolean fresh = damageCooldownTime <= 0;
        float dealt = amount;
        if (!fresh) {
            if (amount <= lastHurt) {
                return false;
            }
            dealt = amount - lastHurt;
        } else {
            this.damageCooldownTime = HURT_COOLDOWN;
            this.hurtTime = HURT_FLASH;
        }
        this.lastHurt = amount;
        actuallyHurt(level, source, dealt);
        if (source.getEntity() instanceof LivingEntity attacker) {
            this.lastHurtByMob = attacker;
            this.lastHurtByMobTimestamp = tickCount;
            attacker.setLastHurtMob(this);
        }
        Entity direct = source.getDirectEntity();
        if (fresh && direct != null && direct != this) {
            knockback(HIT_KNOCKBACK, direct.getX() - getX(), direct.getZ() - getZ(), source, dealt);
        }
        if (isDeadOrDying()) {
            die(source);
        }
        return true;
    }

    /**
     * A raised blocking item (a shield) stops a hit that comes from in front: the item wears by one
     * plus the damage stopped, and blockUsingItem hears of a living attacker's blow. True when the
     * hit was stopped.
     */
    private boolean blockedByShield(ServerLevel level, DamageSource source, float amount) {
        ItemStack shield = getItemBlockingWith();
        Vec3 from = source.getSourcePosition();
        if (shield == null || from == null) {
            return false;
        }
        Vec3 toward = new Vec3(from.x - getX(), 0.0, from.z - getZ());
        Vec3 view = getViewVector(1.0F);
        if (toward.dot(new Vec3(view.x, 0.0, view.z)) <= 0.0) {
            return false;
        }
        shield.hurtAndBreak(1 + (int) Math.floor(amount), this, getUsedItemHand());
        if (source.getDirectEntity() instanceof LivingEntity attacker) {
            blockUsingItem(level, attacker, source, amount, true);
        }
        return true;
    }

    /**
     * Takes armour's share unless the damage type bypasses armour, then lowers health by the rest.
     * Each point of armour takes 4% off, up to 20 points; a heavy hit counts the armour as less
     * (down to a fifth of it), and armour toughness keeps it counting against heavy hits.
     */
    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        if (!source.is(DamageTypeTags.BYPASSES_ARMOR)) {
            double armor = getArmorValue();
            double toughness = getAttributeValue(Attributes.ARMOR_TOUGHNESS);
            double counted = Math.max(armor / 5.0, armor - 4.0 * amount / (toughness + 8.0));
            amount = (float) (amount * (1.0 - Math.min(ARMOR_CAP, counted) / ARMOR_FULL));
        }
        if (amount > 0.0F) {
            setHealth(getHealth() - amount);
        }
    }

    /**
     * Knock-back away from the given direction (x, z points from the entity toward the blow): half
     * the old motion is kept, the push is the strength less the knock-back resistance, and an
     * entity on the ground is also thrown up.
     */
    public void knockback(double strength, double x, double z, DamageSource source, float damage) {
        AttributeInstance resistance = getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        strength *= 1.0 - (resistance == null ? 0.0 : resistance.getValue());
        double length = Math.sqrt(x * x + z * z);
        if (strength <= 0.0 || length < 1.0E-5) {
            return;
        }
        Vec3 v = getDeltaMovement();
        double pushX = x / length * strength;
        double pushZ = z / length * strength;
        setDeltaMovement(v.x / 2.0 - pushX, onGround() ? Math.min(0.4, v.y / 2.0 + strength) : v.y, v.z / 2.0 - pushZ);
        this.needsSync = true;
    }

    /**
     * Dies once: posts LivingDeathEvent (a cancelled event keeps it alive at no health), then on
     * the server drops its loot, and lies dying.
     */
    public void die(DamageSource source) {
        if (isRemoved() || dead) {
            return;
        }
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) {
            return;
        }
        this.dead = true;
        if (level() instanceof ServerLevel server) {
            boolean byPlayer = source.getEntity() instanceof Player;
            for (ItemStack drop : LootTables.dropsOf(server, this, source, byPlayer)) {
                spawnAtLocation(server, drop);
            }
            dropCustomDeathLoot(server, source, byPlayer);
        }
        setPose(Pose.DYING);
    }

    /** On a client copy, the death puff (EntityEvent.POOF) sends smoke up from about the body. */
    @Override
    public void handleEntityEvent(byte event) {
        if (event != EntityEvent.POOF) {
            super.handleEntityEvent(event);
            return;
        }
        for (int i = 0; i < POOF_PARTICLES; i++) {
            level().addParticle(ParticleTypes.POOF, getRandomX(1.0), getY() + random.nextDouble() * getBbHeight(), getRandomZ(1.0),
                    random.nextGaussian() * 0.02, random.nextGaussian() * 0.02, random.nextGaussian() * 0.02);
        }
    }

    /** Counts the ticks since death; after a second the body is removed. */
    protected void tickDeath() {
        deathTime++;
        if (deathTime >= DEATH_TICKS && !isRemoved()) {
            level().broadcastEntityEvent(this, EntityEvent.POOF);
            remove(RemovalReason.KILLED);
        }
    }

    /** Drops the stack as an item lying where the entity stands. */
    public @Nullable ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack) {
        if (stack.isEmpty()) {
            return null;
        }
        ItemEntity item = new ItemEntity(level, getX(), getY(), getZ(), stack);
        level.addFreshEntity(item);
        return item;
    }

    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean killedByPlayer) {
    }

    /** Landing after a fall: LivingFallEvent may change the distance or cancel; each block past three costs a point. */
    @Override
    public boolean causeFallDamage(double distance, float multiplier, DamageSource source) {
        LivingFallEvent event = NeoForge.EVENT_BUS.post(new LivingFallEvent(this, distance, multiplier));
        if (event.isCanceled()) {
            return false;
        }
        float damage = (float) Math.ceil((event.getDistance() - SAFE_FALL) * event.getDamageMultiplier());
        return damage > 0.0F && level() instanceof ServerLevel server && hurtServer(server, source, damage);
    }

    protected int getBaseExperienceReward(ServerLevel level) {
        return 0;
    }

    public @Nullable LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public int getLastHurtByMobTimestamp() {
        return lastHurtByMobTimestamp;
    }

    public @Nullable LivingEntity getLastHurtMob() {
        return lastHurtMob;
    }

    public void setLastHurtMob(Entity victim) {
        if (victim instanceof LivingEntity living) {
            this.lastHurtMob = living;
        }
    }

    /** How long a blow from this entity keeps a raised shield down: five seconds with an axe in hand, else none. */
    public float getSecondsToDisableBlocking() {
        return getWeaponItem().is(ItemTags.AXES) ? 5.0F : 0.0F;
    }

    // ---- ticking and movement ----

    /** The living tick: the base tick, then the item in use and the arm swing, then aiStep. */
    @Override
    public void tick() {
        super.tick();
        updatingUsingItem();
        updateSwing();
        if (!isRemoved()) {
            aiStep();
        }
    }

    /**
     * On top of the entity's base tick: breath under water, the hurt flash and the effects run
     * down, and a dead entity runs tickDeath.
     */
    @Override
    public void baseTick() {
        this.yBodyRotO = yBodyRot;
        super.baseTick();
        if (isAlive()) {
            breathe();
        }
        if (hurtTime > 0) {
            hurtTime--;
        }
        tickEffects();
        if (isDeadOrDying() && !isRemoved()) {
            tickDeath();
        }
    }

    /** With its eyes in water the entity uses up air, and drowns when it runs out; elsewhere it gets it back. */
    private void breathe() {
        BlockPos eyes = BlockPos.containing(getX(), getEyeY(), getZ());
        boolean underWater = level().getFluidState(eyes).is(FluidTags.WATER);
        if (underWater && !canBreatheUnderwater()) {
            setAirSupply(getAirSupply() - 1);
            if (getAirSupply() <= DROWN_AT) {
                setAirSupply(0);
                if (level() instanceof ServerLevel server) {
                    hurtServer(server, damageSources().drown(), DROWN_DAMAGE);
                }
            }
        } else if (getAirSupply() < getMaxAirSupply()) {
            setAirSupply(Math.min(getMaxAirSupply(), getAirSupply() + AIR_REFILL));
        }
    }

    /** A living entity fallen far below the world takes void damage each tick until it dies. */
    @Override
    protected void onBelowWorld(ServerLevel level) {
        hurtServer(level, damageSources().fellOutOfWorld(), VOID_DAMAGE);
    }

    public double getEyeY() {
        return getY() + getEyeHeight();
    }

    /**
     * Runs every tick, with AI or without: the server-side AI step (a mob's goals and controls),
     * then a jump when asked for, then travel by the walking input (unless movesByTravel says it
     * stays put), then shoving overlapping entities apart.
     */
    public void aiStep() {
        if (!level().isClientSide() && !isDeadOrDying()) {
            serverAiStep();
        }
        if (isDeadOrDying()) {
            this.xxa = 0.0F;
            this.zza = 0.0F;
            this.jumping = false;
        }
        if (jumping) {
            if (isInWater() || isInLava()) {
                setDeltaMovement(getDeltaMovement().add(0.0, 0.04, 0.0));
            } else if (onGround()) {
                jumpFromGround();
            }
        }
        if (movesByTravel()) {
            travel(new Vec3(xxa, yya, zza));
        }
        pushEntities();
    }

    /** Whether travel moves the entity this tick; a living entity always travels. */
    protected boolean movesByTravel() {
        return true;
    }

    /** The AI's part of aiStep, run on the server; a plain living entity has none. */
    protected void serverAiStep() {
    }

    /** Shoves apart from the pushable entities whose boxes overlap this one. */
    protected void pushEntities() {
        if (!isPushable()) {
            return;
        }
        for (Entity other : level().getEntities(this, getBoundingBox(), e -> e.isPushable() && !(e instanceof PartEntity<?>))) {
            push(other);
        }
    }

    /**
     * Moves by the motion, then lets the world act on it. Walking input is turned by the yaw and
     * pushes the motion toward the walking speed; in water or lava the entity swims slowly and the
     * fluid's drag holds it; elsewhere gravity pulls (unless noGravity; gently under Slow Falling,
     * which keeps the fall from building, upward under Levitation) and drag slows it, more on the
     * ground. On something climbable it slides down slowly and climbs up a wall it walks into.
     */
    public void travel(Vec3 input) {
        boolean slowFalling = getDeltaMovement().y <= 0.0 && hasEffect(MobEffects.SLOW_FALLING);
        if (slowFalling) {
            // A slowed fall does not build: only the last tick's drop counts on landing.
            resetFallDistance();
        }
        double gravity = isNoGravity() ? 0.0 : slowFalling ? SLOW_FALL_GRAVITY : GRAVITY;
        if (isInWater() || isInLava()) {
            float drag = isInWater() ? WATER_DRAG : LAVA_DRAG;
            moveRelative(SWIM_SPEED, input);
            move(MoverType.SELF, getDeltaMovement());
            Vec3 v = getDeltaMovement();
            setDeltaMovement(v.x * drag, v.y * drag - gravity / 16.0, v.z * drag);
            return;
        }
        float drag = onGround() ? GROUND_DRAG : AIR_DRAG;
        // Pushing by speed * (1 - drag) / drag each tick keeps a steady walk at the walking speed.
        moveRelative(getSpeed() * (1.0F - drag) / drag, input);
        boolean climbing = onClimbable();
        if (climbing) {
            Vec3 v = getDeltaMovement();
            setDeltaMovement(v.x, Math.max(v.y, -CLIMB_SPEED), v.z);
            resetFallDistance();
        }
        move(MoverType.SELF, getDeltaMovement());
        Vec3 v = getDeltaMovement();
        double vy = climbing && horizontalCollision ? CLIMB_SPEED : v.y;
        MobEffectInstance levitation = getEffect(MobEffects.LEVITATION);
        if (levitation != null) {
            vy += (0.05 * (levitation.getAmplifier() + 1) - vy) * 0.2;
        } else {
            vy -= gravity;
        }
        setDeltaMovement(v.x * drag, vy * VERTICAL_DRAG, v.z * drag);
    }

    /** Adds the input (sideways x, forward z), turned by the yaw and scaled to the amount, to the motion. */
    public void moveRelative(float amount, Vec3 input) {
        double length = input.x * input.x + input.z * input.z;
        if (length < 1.0E-7) {
            return;
        }
        double scale = amount / Math.max(1.0, Math.sqrt(length));
        double sideways = input.x * scale;
        double forward = input.z * scale;
        double yaw = Math.toRadians(getYRot());
        double sin = Math.sin(yaw);
        double cos = Math.cos(yaw);
        setDeltaMovement(getDeltaMovement().add(sideways * cos - forward * sin, 0.0, forward * cos + sideways * sin));
    }

    /** A jump: upward speed replaces the vertical motion. */
    public void jumpFromGround() {
        Vec3 v = getDeltaMovement();
        setDeltaMovement(v.x, Math.max(JUMP_POWER, v.y), v.z);
        this.needsSync = true;
    }

    public void setJumping(boolean jumping) {
        this.jumping = jumping;
    }

    /** The walking speed, in blocks a tick, that the move control (or the player's input) set. */
    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setZza(float forward) {
        this.zza = forward;
    }

    public void setXxa(float sideways) {
        this.xxa = sideways;
    }

    /** A living entity climbs ledges up to its step height attribute. */
    @Override
    public float maxUpStep() {
        AttributeInstance step = getAttribute(Attributes.STEP_HEIGHT);
        return step == null ? 0.0F : (float) step.getValue();
    }

    public boolean onClimbable() {
        return false;
    }

    public boolean canBreatheUnderwater() {
        return false;
    }

    public boolean isSensitiveToWater() {
        return false;
    }

    public boolean isFallFlying() {
        return getPose() == Pose.FALL_FLYING;
    }

    public float getYHeadRot() {
        return yHeadRot;
    }

    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    /** Whether one entity can see another: no block outline lies between their eyes. */
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) {
            return false;
        }
        Vec3 from = getEyePosition();
        Vec3 to = other.getEyePosition();
        return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                .getType() == HitResult.Type.MISS;
    }

    // ---- effects ----

    public boolean canBeAffected(MobEffectInstance effect) {
        return true;
    }

    public boolean addEffect(MobEffectInstance effect) {
        return addEffect(effect, null);
    }

    /**
     * Puts the effect on the entity unless MobEffectEvent.Applicable says not to, or (when it
     * leaves the choice) the entity refuses it. It replaces one of the same kind unless that one
     * is stronger, or as strong and lasting longer.
     */
    public boolean addEffect(MobEffectInstance effect, @Nullable Entity source) {
        MobEffectEvent.Applicable event = NeoForge.EVENT_BUS.post(new MobEffectEvent.Applicable(this, effect));
        MobEffectEvent.Applicable.Result result = event.getResult();
        if (result == MobEffectEvent.Applicable.Result.DO_NOT_APPLY
                || result == MobEffectEvent.Applicable.Result.DEFAULT && !canBeAffected(effect)) {
            return false;
        }
        MobEffectInstance old = activeEffects.get(effect.getEffect());
        if (old != null && (old.getAmplifier() > effect.getAmplifier()
                || old.getAmplifier() == effect.getAmplifier() && old.getDuration() >= effect.getDuration())) {
            return false;
        }
        activeEffects.put(effect.getEffect(), effect.copy());
        effect.getEffect().value().addAttributeModifiers(this, effect.getAmplifier());
        return true;
    }

    public @Nullable MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect);
    }

    /** Each effect acts when its effect says it should this tick, then counts down; spent ones go. */
    private void tickEffects() {
        if (activeEffects.isEmpty()) {
            return;
        }
        ServerLevel server = level() instanceof ServerLevel s ? s : null;
        for (MobEffectInstance instance : List.copyOf(activeEffects.values())) {
            if (!instance.tick(this, server) && activeEffects.remove(instance.getEffect(), instance)) {
                instance.getEffect().value().removeAttributeModifiers(this);
            }
        }
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect);
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        if (activeEffects.remove(effect) == null) {
            return false;
        }
        effect.value().removeAttributeModifiers(this);
        return true;
    }

    public boolean removeAllEffects() {
        boolean any = !activeEffects.isEmpty();
        for (Holder<MobEffect> effect : List.copyOf(activeEffects.keySet())) {
            removeEffect(effect);
        }
        return any;
    }

    // ---- equipment ----

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    /** The item the entity attacks with: the one in its main hand. */
    public ItemStack getWeaponItem() {
        return getMainHandItem();
    }

    public HumanoidArm getMainArm() {
        return mainArm;
    }

    /**
     * Starts an arm swing with the hand, lasting the animation's duration (the swing advances
     * with the tick rules). The hand is not kept: the swing's progress is the same for either arm
     * and nothing asks which one swings. The last flag asks to show the swing to this entity's own
     * client too; there is no network here.
     */
    public void swing(InteractionHand hand, SwingAnimation animation, boolean updateSelf) {
        this.swinging = true;
        this.swingTime = 0;
        this.swingDuration = animation.duration();
    }

    /** Advances the arm swing by a tick; a finished swing stops. */
    private void updateSwing() {
        this.oAttackAnim = attackAnim;
        if (swinging) {
            swingTime++;
            if (swingTime >= swingDuration) {
                swinging = false;
                swingTime = 0;
            }
        }
        this.attackAnim = swinging && swingDuration > 0 ? (float) swingTime / swingDuration : 0.0F;
    }

    /** How far the arm swing has gone, from 0 to 1, between the previous tick and this one. */
    public float getSwingAnimation(float partialTick) {
        return oAttackAnim + partialTick * (attackAnim - oAttackAnim);
    }

    // ---- item use ----

    /**
     * Each tick of use: the use time counts down and the item's onUseTick gets what is left; when
     * it runs out the item's finishUsingItem gives what ends up in the hand (LivingEntityUseItemEvent.Finish
     * is posted with the item as it was before). A use whose stack left the hand stops.
     */
    private void updatingUsingItem() {
        if (!isUsingItem()) {
            return;
        }
        if (getItemInHand(usedItemHand) != useItem) {
            stopUsingItem();
            return;
        }
        useItemRemaining--;
        useItem.getItem().onUseTick(level(), this, useItem, useItemRemaining);
        if (isUsingItem() && useItemRemaining <= 0 && getItemInHand(usedItemHand) == useItem) {
            ItemStack used = useItem;
            ItemStack before = used.copy();
            ItemStack result = used.getItem().finishUsingItem(used, level(), this);
            NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(this, before));
            if (result != used) {
                setItemInHand(usedItemHand, result);
            }
            stopUsingItem();
        }
    }

    /** Lets go of the item in use: the item's releaseUsing gets the use time left, and the use ends. */
    public void releaseUsingItem() {
        if (isUsingItem()) {
            ItemStack used = useItem;
            int remaining = useItemRemaining;
            stopUsingItem();
            used.getItem().releaseUsing(used, level(), this, remaining);
        }
    }

    /** Ticks the item has been in use. */
    public int getTicksUsingItem() {
        return isUsingItem() ? useItem.getItem().getUseDuration(useItem, this) - useItemRemaining : 0;
    }

    /** Starts using the item in the hand, for the item's use duration. */
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) {
            return;
        }
        this.useItem = stack;
        this.useItemRemaining = stack.getItem().getUseDuration(stack, this);
        this.usedItemHand = hand;
    }

    public void stopUsingItem() {
        this.useItem = ItemStack.EMPTY;
        this.useItemRemaining = 0;
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty();
    }

    public ItemStack getUseItem() {
        return useItem;
    }

    public InteractionHand getUsedItemHand() {
        return usedItemHand;
    }

    /** The item in use when it blocks attacks and has been raised long enough, else null. */
    public @Nullable ItemStack getItemBlockingWith() {
        BlocksAttacks blocks = isUsingItem() ? useItem.get(DataComponents.BLOCKS_ATTACKS) : null;
        return blocks != null && getTicksUsingItem() >= blocks.blockDelaySeconds() * 20.0F ? useItem : null;
    }

    public boolean isBlocking() {
        return getItemBlockingWith() != null;
    }

    // ---- sounds ----

    protected @Nullable SoundEvent getHurtSound(DamageSource source) {
        return null;
    }

    protected @Nullable SoundEvent getDeathSound() {
        return null;
    }

    protected float getSoundVolume() {
        return 1.0F;
    }

    public float getVoicePitch() {
        return 1.0F;
    }
}
