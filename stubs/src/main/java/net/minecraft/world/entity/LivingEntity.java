/*
 * Stand-in for Minecraft's living entity (net.minecraft.world.entity.LivingEntity), reduced to what the mod calls.
 * Keeps health, attributes (one instance per attribute, made from the defaults the host collected
 * for the entity type, or the living defaults when there are none), active effects, equipment,
 * the item in use, the last attacker and victim, and the hurt/death counters. The damage
 * pipeline, death, travel and the AI step are world rules that come later: their hooks have
 * empty bodies here.
 */
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;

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
    private InteractionHand swingingArm = InteractionHand.MAIN_HAND;
    private float attackAnim;
    private float oAttackAnim;
    private ItemStack useItem = ItemStack.EMPTY;
    private int useItemRemaining;
    private InteractionHand usedItemHand = InteractionHand.MAIN_HAND;
    private @Nullable LivingEntity lastHurtByMob;
    private @Nullable LivingEntity lastHurtMob;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier registered = EntityAttributeCreationEvent.getSupplier(type);
        this.attributeDefaults = registered != null ? registered : createLivingAttributes().build();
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

    // ---- damage and death (the damage pipeline comes later) ----

    /** Called when a blocking item takes a hit. */
    protected void blockUsingItem(ServerLevel level, LivingEntity attacker, DamageSource source, float amount,
            boolean blocked) {
    }

    /** Knock-back away from the given direction (a movement rule, not here yet). */
    public void knockback(double strength, double x, double z, DamageSource source, float damage) {
    }

    public void die(DamageSource source) {
        this.dead = true;
    }

    protected void tickDeath() {
    }

    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean killedByPlayer) {
    }

    protected int getBaseExperienceReward(ServerLevel level) {
        return 0;
    }

    public @Nullable LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public @Nullable LivingEntity getLastHurtMob() {
        return lastHurtMob;
    }

    public void setLastHurtMob(Entity victim) {
        if (victim instanceof LivingEntity living) {
            this.lastHurtMob = living;
        }
    }

    public float getSecondsToDisableBlocking() {
        return 0.0F;
    }

    // ---- ticking and movement (world rules, later) ----

    public void aiStep() {
    }

    public void travel(Vec3 input) {
    }

    public void jumpFromGround() {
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

    /** Puts the effect on the entity, replacing one of the same kind, unless the entity refuses it. */
    public boolean addEffect(MobEffectInstance effect, @Nullable Entity source) {
        if (!canBeAffected(effect)) {
            return false;
        }
        activeEffects.put(effect.getEffect(), effect);
        return true;
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect);
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        return activeEffects.remove(effect) != null;
    }

    public boolean removeAllEffects() {
        boolean any = !activeEffects.isEmpty();
        activeEffects.clear();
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
     * with the tick rules). The last flag asks to show the swing to this entity's own client too;
     * there is no network here.
     */
    public void swing(InteractionHand hand, SwingAnimation animation, boolean updateSelf) {
        this.swinging = true;
        this.swingTime = 0;
        this.swingDuration = animation.duration();
        this.swingingArm = hand;
    }

    /** How far the arm swing has gone, from 0 to 1, between the previous tick and this one. */
    public float getSwingAnimation(float partialTick) {
        return oAttackAnim + partialTick * (attackAnim - oAttackAnim);
    }

    // ---- item use ----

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

    /** The item in use when it blocks attacks, else null. */
    public @Nullable ItemStack getItemBlockingWith() {
        return isUsingItem() && useItem.has(DataComponents.BLOCKS_ATTACKS) ? useItem : null;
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
