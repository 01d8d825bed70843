/*
 * Runs a multipart boss whose four pylons orbit it and shield it. Synced data holds the current
 * action, the phase, a bitmask of broken pylons and the orbit angle, and both client and server
 * read these each tick to place the pylon parts and pick the animation. Damage comes in through
 * hurtServer for the body or hurtObelisk for a pylon part: pickaxes crack pylons and pass a share
 * of the damage to the body, while other attacks are deflected, blocked or scaled by facing,
 * bracing and grounding. Breaking the last pylon calls the fight goal's groundBoss. In phase one,
 * health is held at half until enterPhaseTwo reforms the pylons.
 */
package dev.talvilor.dunesovereign;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.util.GeckoLibUtil;

import dev.talvilor.TalviLor;
import dev.talvilor.LongRangeHurtByTargetGoal;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

import org.jspecify.annotations.Nullable;

public class DuneSovereignEntity extends Monster implements GeoEntity {
	/**
	 * Action is stored in synced data by ordinal, so reordering the constants changes what saved
	 * and synced ids mean. byId maps any out-of-range id to NONE instead of throwing.
	 */
	public enum Action { NONE, SLAM, FUNNEL_CAST, GLASS_RAIN, SHARD_VOLLEY, GROUNDED, RISE, PHASE_SHIFT, DYING; static Action byId(int id) { Action[] v = values(); return id >= 0 && id < v.length ? v[id] : NONE; } }

	private static final EntityDataAccessor<Integer> DATA_ACTION =
			SynchedEntityData.defineId(DuneSovereignEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> DATA_PHASE =
			SynchedEntityData.defineId(DuneSovereignEntity.class, EntityDataSerializers.INT);
	/**
	 * Bitmask of broken pylons: bit i set means pylon i is broken. For example, 0b0101 means
	 * pylons 0 and 2 are broken and 1 and 3 are intact.
	 */
	private static final EntityDataAccessor<Integer> DATA_BROKEN_OBELISKS =
			SynchedEntityData.defineId(DuneSovereignEntity.class, EntityDataSerializers.INT);
	/**
	 * Orbit angle in radians, kept in [0, 2π) by aiStep. It is synced so the client places the
	 * pylons at the same angle the server uses.
	 */
	private static final EntityDataAccessor<Float> DATA_ORBIT_ANGLE =
			SynchedEntityData.defineId(DuneSovereignEntity.class, EntityDataSerializers.FLOAT);

	public static final String BAR_KEY = "boss.forsaken_bosses.dune_sovereign";
	public static final int OBELISKS = 4;
	public static final float MODEL_SCALE = 1.35f;
	/** Orbit radius of the pylons, in model units. */
	public static final double ORBIT_MODEL_RADIUS = 26.0;
	/** Raw health per obelisk. */
	public static final float OBELISK_MAX_HP = 36.0f;
	/** Pickaxe bonus against intact pylons. */
	public static final float PICKAXE_OBELISK_MULT = 2.2f;
	/** Share of pickaxe damage on a pylon that bleeds through to the boss. */
	public static final float OBELISK_TRANSFER = 0.25f;
	/** Pickaxe damage multiplier against the body. */
	public static final float PICKAXE_WEAKNESS = 1.25f;
	/** Damage multiplier while grounded. */
	public static final float GROUNDED_BONUS = 1.5f;
	/** Damage multiplier for melee from the flank or rear while pylons stand. */
	public static final float FLANK_MELEE_MULT = 0.7f;
	/** Damage cap for mace smash attacks. */
	static final float MAX_SMASH = 24.0f;
	/** Explosion damage cap while bracing. */
	static final float MAX_BRACE_BLAST = 14.0f;
	/** Ticks between valid hits on each individual pylon. */
	static final int OBELISK_HIT_COOLDOWN = 8;
	/** Length of the death sequence in ticks. */
	public static final int DEATH_TICKS = 75;

	/**
	 * Id of the transient movement-speed modifier. Using a fixed id lets
	 * addOrUpdateTransientModifier replace the modifier rather than stack it.
	 */
	private static final Identifier PHASE_TWO_SPEED = TalviLor.id("dune_sovereign_phase_two_speed");

	private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.dune_sovereign.idle");
	private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.dune_sovereign.walk");
	private static final RawAnimation SLAM = RawAnimation.begin().thenPlay("animation.dune_sovereign.slam");
	private static final RawAnimation FUNNEL_CAST = RawAnimation.begin().thenPlay("animation.dune_sovereign.funnel_cast");
	private static final RawAnimation GLASS_RAIN = RawAnimation.begin().thenPlay("animation.dune_sovereign.glass_rain");
	private static final RawAnimation SHARD_VOLLEY = RawAnimation.begin().thenPlay("animation.dune_sovereign.shard_volley");
	private static final RawAnimation GROUNDED = RawAnimation.begin().thenLoop("animation.dune_sovereign.grounded");
	private static final RawAnimation RISE = RawAnimation.begin().thenPlay("animation.dune_sovereign.rise");
	private static final RawAnimation PHASE_SHIFT = RawAnimation.begin().thenPlay("animation.dune_sovereign.phase_shift");
	private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("animation.dune_sovereign.death");

	/**
	 * obeliskHealth and obeliskCooldown are indexed like parts, 0 to 3. They exist only on the
	 * server and are never synced.
	 */
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private final ServerBossEvent bossEvent;
	private final DuneSovereignPart[] parts;
	private final float[] obeliskHealth = new float[OBELISKS];
	private final int[] obeliskCooldown = new int[OBELISKS];
	private @Nullable DuneSovereignFightGoal fightGoal;

	/**
	 * True only while super.hurtServer runs during phase one, so that setHealth clamps the result
	 * at half of max health.
	 */
	private boolean holdAtHalf;
	/**
	 * Set by hurtFromObeliskBleed so that pylon bleed damage skips the body's brace, facing and
	 * pickaxe-weakness rules when it re-enters hurtServer.
	 */
	private boolean obeliskBypass;
	boolean phaseShiftPending;
	/**
	 * Tick of the last projectile hit from a shooter more than 14 blocks away. It starts at -1000
	 * so that no snipe counts as recent at spawn.
	 */
	int lastSniped = -1000;
	/**
	 * Ticks left of explosion bracing. onExplosiveNear sets it to 50 and aiStep counts it down on
	 * the server.
	 */
	int braceTicks;

	public DuneSovereignEntity(EntityType<? extends DuneSovereignEntity> type, Level level) {
		super(type, level);
		// Part i is created with index i, and the same index is used for obeliskHealth,
		// obeliskCooldown and the broken-mask bit.
		this.parts = new DuneSovereignPart[]{
				new DuneSovereignPart(this, 0), new DuneSovereignPart(this, 1),
				new DuneSovereignPart(this, 2), new DuneSovereignPart(this, 3)};
		Arrays.fill(this.obeliskHealth, OBELISK_MAX_HP);
		// The bar name is built from getDisplayName, so setCustomName and readAdditionalSaveData
		// rebuild it when the name changes.
		this.bossEvent = new ServerBossEvent(Mth.createInsecureUUID(this.random), barName(), BossEvent.BossBarColor.YELLOW, BossEvent.BossBarOverlay.PROGRESS);
		this.bossEvent.setDarkenScreen(true);
		this.xpReward = 270;
	}

	public static AttributeSupplier.Builder createAttributes() {
		return Monster.createMonsterAttributes()
				.add(Attributes.MAX_HEALTH, 650.0)
				.add(Attributes.MOVEMENT_SPEED, 0.27)
				.add(Attributes.ATTACK_DAMAGE, 14.0)
				.add(Attributes.ATTACK_KNOCKBACK, 1.4)
				.add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
				.add(Attributes.FOLLOW_RANGE, 64.0)
				.add(Attributes.ARMOR, 11.0)
				.add(Attributes.ARMOR_TOUGHNESS, 5.0)
				.add(Attributes.STEP_HEIGHT, 1.6);
	}

	@Override
	protected void registerGoals() {
		// The fight goal is kept in a field so that breakObelisk can call groundBoss on it.
		// Priority 1 lets it outrank the stroll and look goals, and only FloatGoal sits above it.
		this.fightGoal = new DuneSovereignFightGoal(this);
		this.goalSelector.addGoal(0, new FloatGoal(this));
		this.goalSelector.addGoal(1, this.fightGoal);
		this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.65));
		this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 20.0f));
		this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
		this.targetSelector.addGoal(1, new LongRangeHurtByTargetGoal(this));
		this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(DATA_ACTION, 0);
		builder.define(DATA_PHASE, 1);
		builder.define(DATA_BROKEN_OBELISKS, 0);
		builder.define(DATA_ORBIT_ANGLE, 0.0f);
	}

	public Action getAction() { return Action.byId(this.entityData.get(DATA_ACTION)); }
	void setAction(Action action) { this.entityData.set(DATA_ACTION, action.ordinal()); }
	public int getPhase() { return this.entityData.get(DATA_PHASE); }
	public int getBrokenObeliskMask() { return this.entityData.get(DATA_BROKEN_OBELISKS); }
	public boolean isObeliskBroken(int index) { return (getBrokenObeliskMask() & (1 << index)) != 0; }
	/**
	 * Masking with 0b1111 counts only the four pylon bits, so any stray higher bits in a loaded
	 * mask cannot push the count below zero.
	 */
	public int intactObelisks() { return OBELISKS - Integer.bitCount(getBrokenObeliskMask() & 0b1111); }
	/**
	 * Grounded is not a separate flag; it is true exactly while the synced action is GROUNDED.
	 */
	public boolean isGrounded() { return getAction() == Action.GROUNDED; }
	public float getOrbitAngle() { return this.entityData.get(DATA_ORBIT_ANGLE); }

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		// A single controller with a 4-tick transition. mainAnimation reselects the clip every
		// time the controller is evaluated.
		controllers.add(new AnimationController<>("main", 4, this::mainAnimation));
	}

	private PlayState mainAnimation(final AnimationTest<DuneSovereignEntity> test) {
		return test.setAndContinue(switch (getAction()) {
			// Only NONE depends on movement: WALK while moving, IDLE otherwise. Every other action
			// maps to its own clip, and DYING holds the last frame of the death clip.
			case NONE -> test.isMoving() ? WALK : IDLE;
			case SLAM -> SLAM;
			case FUNNEL_CAST -> FUNNEL_CAST;
			case GLASS_RAIN -> GLASS_RAIN;
			case SHARD_VOLLEY -> SHARD_VOLLEY;
			case GROUNDED -> GROUNDED;
			case RISE -> RISE;
			case PHASE_SHIFT -> PHASE_SHIFT;
			case DYING -> DEATH;
		});
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() { return this.cache; }

	/**
	 * Converts a point in model space into world coordinates. X is mirrored, the point is scaled
	 * into blocks, and it is rotated about the vertical axis by 180 minus the body yaw around the
	 * entity's feet.
	 */
	public Vec3 modelToWorld(double mx, double my, double mz) {
		// Model units to blocks.
		double s = 0.084375f;
		double gx = -mx * s;
		double gy = my * s;
		double gz = mz * s;
		double theta = Math.toRadians(180.0 - this.yBodyRot);
		double cos = Math.cos(theta);
		double sin = Math.sin(theta);
		return new Vec3(this.getX() + gx * cos + gz * sin,
				this.getY() + gy,
				this.getZ() - gx * sin + gz * cos);
	}

	/**
	 * Offsets from the feet along the body's horizontal facing: forward along the facing vector,
	 * right perpendicular to it, and up as a plain Y offset. Pitch is forced to zero, so forward
	 * never tilts.
	 */
	public Vec3 ahead(double forward, double right, double up) {
		Vec3 f = Vec3.directionFromRotation(0.0f, this.yBodyRot);
		return new Vec3(this.getX() + f.x * forward - f.z * right,
				this.getY() + up,
				this.getZ() + f.z * forward + f.x * right);
	}

	/**
	 * Positions each pylon from synced state. Intact pylons orbit the boss;
	 * broken ones, and all of them while grounded or dying, park at its position.
	 */
	private void updateParts() {
		float orbit = getOrbitAngle();
		boolean grounded = isGrounded() || getAction() == Action.DYING;
		for (int i = 0; i < OBELISKS; i++) {
			DuneSovereignPart part = this.parts[i];
			Vec3 pos;
			// DYING is treated like GROUNDED here, so pylons collapse onto the boss as soon as the
			// death sequence starts.
			if (isObeliskBroken(i) || grounded) {
				pos = position();
			} else {
				// The four pylons are spaced a quarter turn apart starting at the orbit angle.
				// With orbit 0, pylon 0 sits at model (0, 20, -26) and pylon 1 at (26, 20, 0).
				double ang = orbit + i * (Math.PI / 2.0);
				pos = modelToWorld(ORBIT_MODEL_RADIUS * Math.sin(ang), 20.0, -ORBIT_MODEL_RADIUS * Math.cos(ang));
			}

			// Old and previous positions are set to the position before this move, so rendering
			// interpolates from the last tick rather than snapping.
			Vec3 old = part.position();
			part.setPos(pos.x, pos.y, pos.z);
			part.xo = old.x;
			part.yo = old.y;
			part.zo = old.z;
			part.xOld = old.x;
			part.yOld = old.y;
			part.zOld = old.z;
		}
	}

	@Override public boolean isMultipartEntity() { return true; }
	@Override public PartEntity<?>[] getParts() { return this.parts; }

	@Override
	public void recreateFromPacket(ClientboundAddEntityPacket packet) {
		super.recreateFromPacket(packet);
		// Part ids follow the boss id in sequence, with part i getting id + i + 1, so client-side
		// parts match the ids the server uses for the same pylons.
		for (int i = 0; i < this.parts.length; i++) this.parts[i].setId(packet.getId() + i + 1);
	}

	@Override
	public void aiStep() {
		super.aiStep();
		if (!this.level().isClientSide()) {
			// Hit cooldowns and bracing tick down only on the server, because the damage paths
			// that read them run only there.
			for (int i = 0; i < OBELISKS; i++) if (this.obeliskCooldown[i] > 0) this.obeliskCooldown[i]--;
			if (this.braceTicks > 0) this.braceTicks--;

			if (this.isAlive() && !this.isGrounded() && getAction() != Action.DYING) {
				// In phase two the orbit speeds up from 0.055 to 0.085 rad per tick. A full turn
				// therefore drops from about 114 ticks to about 74.
				float step = getPhase() >= 2 ? 0.085f : 0.055f;
				// The modulo keeps the angle bounded so the float does not grow without limit and
				// lose precision over a long fight.
				this.entityData.set(DATA_ORBIT_ANGLE, (getOrbitAngle() + step) % ((float) Math.PI * 2.0f));
				if (this.tickCount % 45 == 0)
					playSound(DuneSovereign.HOVER.get(), 0.65f, 0.78f + this.random.nextFloat() * 0.16f);
			}
		} else if (this.isAlive() && !this.isGrounded()) {
			if (this.random.nextInt(2) == 0) {
				double a = this.random.nextDouble() * Math.PI * 2.0;
				double r = 0.6 + this.random.nextDouble() * 1.1;
				level().addParticle(new BlockParticleOption(ParticleTypes.FALLING_DUST, Blocks.SAND.defaultBlockState()),
						getX() + Math.cos(a) * r, getY() + 0.3 + this.random.nextDouble() * 1.4,
						getZ() + Math.sin(a) * r, -Math.sin(a) * 0.05, 0.04, Math.cos(a) * 0.05);
			}
			if (getPhase() >= 2 && this.random.nextInt(3) == 0)
				level().addParticle(ParticleTypes.FLAME, getRandomX(0.9), getY() + 1.5 + this.random.nextDouble() * 2.5,
						getRandomZ(0.9), 0.0, 0.03, 0.0);
		}
		// Runs on both sides every tick, so pylon placement never waits on extra packets beyond
		// the synced angle and mask.
		updateParts();
	}

	@Override
	protected void customServerAiStep(ServerLevel level) {
		super.customServerAiStep(level);
		// Progress is health divided by max health, recomputed every server AI tick. die sets it
		// to zero because this step may not run again after death.
		this.bossEvent.setProgress(getHealth() / getMaxHealth());
	}

	public void onExplosiveNear(ServerLevel level) {
		// Opens a 50-tick window in which hurtServer cuts explosion damage to a quarter, capped at
		// MAX_BRACE_BLAST, and fires glass shards back.
		this.braceTicks = 50;
		level.playSound(null, getX(), getY() + 2.5, getZ(), DuneSovereign.OBELISK_BLOCK.get(), getSoundSource(), 1.6f, 0.75f);
		level.sendParticles(new DustParticleOptions(0xF5B433, 1.8f),
				getX(), getY() + 2.8, getZ(), 24, 1.5, 0.8, 1.5, 0.05);
	}

	/**
	 * Damage entry for pylon part index. Invulnerability-bypassing damage goes straight to the
	 * body. PHASE_SHIFT and DYING ignore the hit. Projectiles are deflected, explosions go to the
	 * body, and melee respects the per-pylon cooldown. Returns true only for a counted pickaxe hit
	 * or a successful forwarded hit.
	 */
	boolean hurtObelisk(ServerLevel level, int index, DamageSource source, float damage) {
		boolean bypass = source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
		if (bypass) return hurtServer(level, source, damage);
		Action action = getAction();
		if (action == Action.PHASE_SHIFT || action == Action.DYING) return false;
		// Broken pylons, and all pylons while grounded, take no hits.
		if (isObeliskBroken(index) || isGrounded()) return false;
		if (isProjectileHit(source)) {
			deflectProjectile(level, source.getDirectEntity(), this.parts[index].position().add(0.0, 1.1, 0.0));
			return false;
		}
		if (source.is(DamageTypeTags.IS_EXPLOSION)) return hurtServer(level, source, damage);
		// The cooldown check comes after the projectile and explosion branches, so those never
		// consume or respect the 8-tick per-pylon window.
		if (this.obeliskCooldown[index] > 0) return false;
		this.obeliskCooldown[index] = OBELISK_HIT_COOLDOWN;
		Vec3 hitPos = this.parts[index].position().add(0.0, 1.1, 0.0);
		if (isPickaxeHit(source)) {
			// Example: an 8-damage pickaxe hit removes 17.6 from a 36-HP pylon. The pylon is left
			// at 18.4, then 0.8, and breaks on the third hit, with at least 8 ticks between hits.
			this.obeliskHealth[index] -= damage * PICKAXE_OBELISK_MULT;
			level.playSound(null, hitPos.x, hitPos.y, hitPos.z, DuneSovereign.OBELISK_CRACK.get(),
					getSoundSource(), 1.6f, 0.9f + this.random.nextFloat() * 0.2f);
			level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.SANDSTONE.defaultBlockState()),
					hitPos.x, hitPos.y, hitPos.z, 14, 0.35, 0.5, 0.35, 0.14);
			// The body takes a quarter of the raw pickaxe damage, 2 in the 8-damage example.
			// Because obeliskBypass is set, PICKAXE_WEAKNESS is not applied to this share.
			hurtFromObeliskBleed(level, source, damage * OBELISK_TRANSFER);
			// The isAlive check stops the bleed hit that just killed the boss from also breaking
			// the pylon and grounding a dying boss.
			if (this.obeliskHealth[index] <= 0.0f && this.isAlive()) breakObelisk(level, index);
			return true;
		}
		// Non-pickaxe hits are blocked by the intact pylon.
		level.playSound(null, hitPos.x, hitPos.y, hitPos.z, DuneSovereign.OBELISK_BLOCK.get(),
				getSoundSource(), 1.5f, 1.1f);
		level.sendParticles(ParticleTypes.CRIT, hitPos.x, hitPos.y, hitPos.z, 10, 0.3, 0.4, 0.3, 0.08);
		return false;
	}

	private void breakObelisk(ServerLevel level, int index) {
		// Setting the synced mask bit makes both sides park this pylon on the boss from the next
		// updateParts. obeliskHealth is zeroed so the server state matches the mask.
		this.entityData.set(DATA_BROKEN_OBELISKS, getBrokenObeliskMask() | (1 << index));
		this.obeliskHealth[index] = 0.0f;
		Vec3 pos = this.parts[index].position().add(0.0, 1.1, 0.0);
		level.playSound(null, pos.x, pos.y, pos.z, DuneSovereign.OBELISK_BREAK.get(), getSoundSource(), 2.2f, 0.85f);
		level.playSound(null, pos.x, pos.y, pos.z, DuneSovereign.GLASS_SHATTER.get(), getSoundSource(), 1.4f, 0.78f);
		level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.CHISELED_SANDSTONE.defaultBlockState()),
				pos.x, pos.y, pos.z, 26, 0.45, 0.65, 0.45, 0.18);
		level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.LAPIS_BLOCK.defaultBlockState()),
				pos.x, pos.y, pos.z, 10, 0.35, 0.4, 0.35, 0.15);
		// groundBoss runs only when this break leaves no pylon intact. The null check covers a
		// boss whose goals have not yet been registered.
		if (intactObelisks() == 0 && this.fightGoal != null) this.fightGoal.groundBoss(level);
	}

	/**
	 * Restores every pylon to full health and clears their hit cooldowns.
	 */
	void reformObelisks() {
		this.entityData.set(DATA_BROKEN_OBELISKS, 0);
		Arrays.fill(this.obeliskHealth, OBELISK_MAX_HP);
		Arrays.fill(this.obeliskCooldown, 0);
	}

	/**
	 * Returns the index of the intact pylon closest to pos by squared distance, or -1 when every
	 * pylon is broken.
	 */
	private int nearestIntactObelisk(Vec3 pos) {
		int best = -1;
		double bestDist = Double.MAX_VALUE;
		for (int i = 0; i < OBELISKS; i++) {
			if (isObeliskBroken(i)) continue;
			double d = this.parts[i].position().distanceToSqr(pos);
			if (d < bestDist) { bestDist = d; best = i; }
		}
		return best;
	}

	private boolean hurtFromObeliskBleed(ServerLevel level, DamageSource source, float damage) {
		this.obeliskBypass = true;
		// The finally block clears the flag even if the nested hurtServer throws, so later hits
		// are never stuck skipping the body's rules.
		try { return hurtServer(level, source, damage); } finally { this.obeliskBypass = false; }
	}

	private void deflectProjectile(ServerLevel level, @Nullable Entity proj, Vec3 center) {
		if (proj != null) {
			// Pushes the projectile straight away from the pylon centre at speed 0.8, with an
			// upward Y of at least 0.25. syncVelocity makes the server send the new motion to
			// clients.
			Vec3 away = proj.position().subtract(center).normalize().scale(0.8);
			proj.setDeltaMovement(away.x, Math.abs(away.y) * 0.4 + 0.25, away.z);
			proj.syncVelocity = true;
		}
		level.playSound(null, center.x, center.y, center.z, DuneSovereign.OBELISK_BLOCK.get(),
				getSoundSource(), 1.5f, 1.15f);
		level.sendParticles(ParticleTypes.CRIT, center.x, center.y, center.z, 8, 0.3, 0.3, 0.3, 0.08);
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
		boolean bypass = source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
		Action action = getAction();
		// Outside bypass damage, the body ignores everything during PHASE_SHIFT and DYING,
		// matching hurtObelisk.
		if (!bypass && (action == Action.PHASE_SHIFT || action == Action.DYING)) return false;
		if (!bypass && !this.obeliskBypass) {
			// Bracing applies only to explosions. An 80-damage blast becomes 20 and is then capped
			// at 14. Three shards are fired a third of a turn apart, each with up to 0.5 rad of
			// random jitter.
			if (this.braceTicks > 0 && source.is(DamageTypeTags.IS_EXPLOSION)) {
				damage = Math.min(damage * 0.25f, MAX_BRACE_BLAST);
				Vec3 center = position().add(0.0, 3.0, 0.0);
				for (int i = 0; i < 3; i++) {
					double ang = i * (Math.PI * 2.0 / 3.0) + this.random.nextDouble() * 0.5;
					GlassShard.spawn(level, this, center, new Vec3(Math.cos(ang) * 0.9, 0.12, Math.sin(ang) * 0.9), 9.0f, 0, false, false);
				}
				level.playSound(null, center.x, center.y, center.z, DuneSovereign.OBELISK_BLOCK.get(), getSoundSource(), 1.8f, 0.9f);
				level.playSound(null, center.x, center.y, center.z, DuneSovereign.SHARD_FIRE.get(), getSoundSource(), 1.4f, 1.05f);
			} else if (intactObelisks() > 0 && !isGrounded() && isDirectMelee(source)) {
				// The cast holds because isDirectMelee has already checked that the direct entity
				// is a LivingEntity.
				LivingEntity attacker = (LivingEntity) source.getDirectEntity();
				Vec3 fwd = Vec3.directionFromRotation(0.0f, this.yBodyRot);
				Vec3 toAtk = attacker.position().subtract(position()).multiply(1.0, 0.0, 1.0);
				// Frontal means the attacker's horizontal direction is within about 81 degrees of
				// the body's facing, since the dot product must exceed 0.15. An attacker standing
				// on the boss's centre also counts as frontal.
				boolean frontal = toAtk.lengthSqr() < 1.0e-4 || fwd.dot(toAtk.normalize()) > 0.15;
				if (isPickaxeHit(source) && frontal) {
					int nearest = nearestIntactObelisk(attacker.position());
					// A frontal pickaxe blow on the body is redirected to the nearest intact
					// pylon, so it uses that pylon's cooldown and multiplier instead of hitting
					// the body.
					if (nearest >= 0) return hurtObelisk(level, nearest, source, damage);
				}
				if (frontal) {
					Vec3 spark = position().add(0.0, 3.0, 0.0);
					level.playSound(null, spark.x, spark.y, spark.z, DuneSovereign.OBELISK_BLOCK.get(), getSoundSource(), 1.6f, 1.05f);
					level.sendParticles(ParticleTypes.CRIT, spark.x, spark.y, spark.z, 12, 0.6, 0.5, 0.6, 0.1);
					level.sendParticles(ParticleTypes.FLAME, spark.x, spark.y, spark.z, 6, 0.5, 0.4, 0.5, 0.03);
					// Any other frontal melee is absorbed entirely while pylons stand and the boss
					// is airborne.
					return false;
				}
				// Flank and rear melee pass at 70 percent. A pickaxe from behind then also gets
				// PICKAXE_WEAKNESS below, for 0.7 × 1.25 = 0.875 of the raw damage.
				damage *= FLANK_MELEE_MULT;
			}
		}
		// Caps mace hits from an attacker that has fallen more than 1.5 blocks at 24, however far
		// they fell.
		if (!bypass && source.getEntity() instanceof LivingEntity smasher
				&& smasher.fallDistance > 1.5
				&& source.getWeaponItem() != null && source.getWeaponItem().is(Items.MACE))
			damage = Math.min(damage, MAX_SMASH);
		if (isPickaxeHit(source) && !this.obeliskBypass) damage *= PICKAXE_WEAKNESS;
		// The grounded bonus is applied after every cap. A capped 24 mace smash on a grounded boss
		// becomes 36, and bleed damage also gets the bonus.
		if (action == Action.GROUNDED) damage *= GROUNDED_BONUS;
		// 14 × 14 compares squared distances, so a snipe means a projectile whose shooter is more
		// than 14 blocks away.
		if (source.getDirectEntity() instanceof Projectile && source.getEntity() != null
				&& source.getEntity().distanceToSqr(this) > 14.0 * 14.0) this.lastSniped = this.tickCount;

		// Bypass damage is not held at half, so it can take the boss from phase one straight to
		// death.
		this.holdAtHalf = getPhase() < 2 && !bypass;
		boolean hurt = super.hurtServer(level, source, damage);
		this.holdAtHalf = false;
		// Example with 650 max HP: at 340 HP a 100-damage hit would leave 240. setHealth clamps it
		// to 325, and the pending flag is set. No code in this class clears the flag;
		// enterPhaseTwo changes the phase.
		if (hurt && this.isAlive() && getPhase() < 2 && getHealth() <= getMaxHealth() * 0.5f) this.phaseShiftPending = true;
		return hurt;
	}

	private static boolean isDirectMelee(DamageSource source) {
		// True only when the direct and causing entities are the same living entity, which
		// excludes arrows, thrown items and other indirect hits.
		return source.getDirectEntity() instanceof LivingEntity e && e == source.getEntity();
	}

	static boolean isPickaxeHit(DamageSource source) {
		ItemStack weapon = source.getWeaponItem();
		return weapon != null && !weapon.isEmpty() && weapon.is(ItemTags.PICKAXES);
	}

	static boolean isProjectileHit(DamageSource source) {
		return source.is(DamageTypeTags.IS_PROJECTILE) || source.getDirectEntity() instanceof Projectile;
	}

	@Override
	public void setHealth(float health) {
		// Only raises the new value. Healing and hits that stay above half pass through unchanged.
		if (this.holdAtHalf) health = Math.max(health, getMaxHealth() * 0.5f);
		super.setHealth(health);
	}

	@Override
	public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
		// Fall, fire, suffocation and drowning damage never reach hurtServer.
		if (source.is(DamageTypeTags.IS_FALL)
				|| source.is(DamageTypeTags.IS_FIRE)
				|| source.is(DamageTypes.IN_WALL)
				|| source.is(DamageTypeTags.IS_DROWNING)) return true;
		return super.isInvulnerableTo(level, source);
	}

	void enterPhaseTwo(ServerLevel level) {
		// Setting phase 2 turns off the half-health hold in hurtServer and speeds the orbit in
		// aiStep from the next tick.
		this.entityData.set(DATA_PHASE, 2);
		reformObelisks();
		applyPhaseTwoSpeed();
		DuneSovereign.roar(level, getX(), getY() + 3.8, getZ(), 5.0f, 0.78f);
		level.playSound(null, getX(), getY() + 3.0, getZ(), DuneSovereign.OBELISK_REFORM.get(), getSoundSource(), 2.4f, 0.9f);
		level.playSound(null, getX(), getY() + 3.2, getZ(), DuneSovereign.SHARD_FIRE.get(), getSoundSource(), 2.0f, 0.95f);
		level.sendParticles(ParticleTypes.FLAME, getX(), getY() + 3.2, getZ(), 70, 2.2, 1.5, 2.2, 0.14);
		level.sendParticles(new BlockParticleOption(ParticleTypes.FALLING_DUST, Blocks.SAND.defaultBlockState()),
				getX(), getY() + 2.0, getZ(), 60, 2.5, 1.2, 2.5, 0.12);

		// Knock nearby entities outward.
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
				getBoundingBox().inflate(9.0, 3.0, 9.0), ent -> ent != this && ent.isAlive())) {
			Vec3 away = e.position().subtract(position()).multiply(1.0, 0.0, 1.0);
			// An entity exactly at the boss centre has no horizontal direction, so it is pushed
			// along +X rather than by a zero vector.
			Vec3 dir = away.lengthSqr() < 1.0e-4 ? new Vec3(1.0, 0.0, 0.0) : away.normalize();
			e.push(dir.x * 1.45, 0.55, dir.z * 1.45);
			e.syncVelocity = true;
		}
		// Eight shards are fired at 45-degree steps, forming an even horizontal ring around the
		// boss.
		for (int i = 0; i < 8; i++) {
			double ang = i * (Math.PI / 4.0);
			GlassShard.spawn(level, this, position().add(0.0, 3.2, 0.0),
					new Vec3(Math.cos(ang) * 0.85, 0.08, Math.sin(ang) * 0.85), 10.0f, 0, false, false);
		}
	}

	private void applyPhaseTwoSpeed() {
		AttributeInstance speed = getAttribute(Attributes.MOVEMENT_SPEED);
		// ADD_MULTIPLIED_BASE adds 20 percent of the base speed, taking 0.27 to 0.324. Transient
		// modifiers are not saved, which is why readAdditionalSaveData applies it again.
		if (speed != null) speed.addOrUpdateTransientModifier(new AttributeModifier(
				PHASE_TWO_SPEED, 0.20, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
	}

	@Override
	public void die(DamageSource source) {
		super.die(source);
		if (!(level() instanceof ServerLevel server)) return;
		// DYING stops the orbit in aiStep, parks the pylons, and makes both damage paths ignore
		// non-bypass hits.
		setAction(Action.DYING);
		this.bossEvent.setProgress(0.0f);
		// Only funnels and rain zones within 48 blocks that report this boss as owner are
		// discarded. Those farther away are left alone.
		for (SandstormFunnel f : server.getEntitiesOfClass(SandstormFunnel.class,
				getBoundingBox().inflate(48.0), funnel -> funnel.belongsTo(this))) f.discard();
		for (GlassRainZone z : server.getEntitiesOfClass(GlassRainZone.class,
				getBoundingBox().inflate(48.0), zone -> zone.belongsTo(this))) z.discard();
	}

	@Override
	protected void tickDeath() {
		// Replaces the vanilla death tick. Sounds and particles are keyed to exact deathTime
		// values, so a different DEATH_TICKS length does not move them.
		this.deathTime++;
		if (!(level() instanceof ServerLevel level)) return;
		if (this.deathTime == 2) DuneSovereign.roar(level, getX(), getY() + 3.5, getZ(), 4.0f, 0.60f);
		if (this.deathTime == 16) level.playSound(null, getX(), getY() + 2.6, getZ(), DuneSovereign.OBELISK_CRACK.get(), getSoundSource(), 1.8f, 0.72f);
		if (this.deathTime == 30) level.playSound(null, getX(), getY() + 2.2, getZ(), DuneSovereign.OBELISK_BREAK.get(), getSoundSource(), 2.0f, 0.68f);
		if (this.deathTime == 44) {
			level.playSound(null, getX(), getY(), getZ(), DuneSovereign.GROUND_CRASH.get(), getSoundSource(), 2.5f, 0.65f);
			level.playSound(null, getX(), getY() + 0.5, getZ(), DuneSovereign.SAND_SHIFT.get(), getSoundSource(), 2.2f, 0.72f);
			level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.SANDSTONE.defaultBlockState()), getX(), getY() + 1.0, getZ(), 60, 2.0, 0.6, 2.0, 0.16);
			level.sendParticles(new BlockParticleOption(ParticleTypes.FALLING_DUST, Blocks.SAND.defaultBlockState()), getX(), getY() + 1.2, getZ(), 60, 2.2, 0.8, 2.2, 0.08);
		}
		// At 75 ticks the server broadcasts the entity event and removes the boss. The isRemoved
		// check keeps this from repeating on a later tick.
		if (this.deathTime >= DEATH_TICKS && !isRemoved()) {
			level.broadcastEntityEvent(this, (byte) 60);
			remove(Entity.RemovalReason.KILLED);
		}
	}

	@Override
	protected int getBaseExperienceReward(ServerLevel level) { return 270; }

	private Component barName() { return Component.translatable(BAR_KEY, getDisplayName()); }

	@Override
	public void setCustomName(@Nullable Component name) {
		super.setCustomName(name);
		// bossEvent is final but assigned only after super returns, so this check covers any call
		// that arrives before the constructor has set it.
		if (this.bossEvent != null) this.bossEvent.setName(barName());
	}

	/**
	 * The bar is shown to exactly the players currently tracking the boss.
	 */
	@Override public void startSeenByPlayer(ServerPlayer player) { super.startSeenByPlayer(player); this.bossEvent.addPlayer(player); }
	@Override public void stopSeenByPlayer(ServerPlayer player) { super.stopSeenByPlayer(player); this.bossEvent.removePlayer(player); }
	@Override public boolean removeWhenFarAway(double distSqr) { return false; }
	@Override
	public boolean canBeAffected(MobEffectInstance effect) {
		// Poison, slowness, levitation and blindness are refused outright. Every other effect
		// follows the normal rules.
		if (effect.is(MobEffects.POISON) || effect.is(MobEffects.SLOWNESS)
				|| effect.is(MobEffects.LEVITATION) || effect.is(MobEffects.BLINDNESS)) return false;
		return super.canBeAffected(effect);
	}
	@Override protected boolean canRide(Entity vehicle) { return false; }
	@Override public boolean canUsePortal(boolean ignorePassenger) { return false; }
	@Override public int getMaxHeadYRot() { return 50; }
	@Override public int getAmbientSoundInterval() { return 140; }
	@Override protected @Nullable SoundEvent getAmbientSound() { return DuneSovereign.AMBIENT.get(); }
	@Override protected SoundEvent getHurtSound(DamageSource source) { return DuneSovereign.HURT.get(); }
	@Override protected SoundEvent getDeathSound() { return DuneSovereign.DEATH.get(); }
	@Override protected float getSoundVolume() { return 2.0f; }
	@Override public float getVoicePitch() { return 0.85f + this.random.nextFloat() * 0.15f; }
	@Override protected void playStepSound(BlockPos pos, BlockState state) { playSound(DuneSovereign.HOVER.get(), 0.9f, 0.8f + this.random.nextFloat() * 0.2f); }

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
		super.addAdditionalSaveData(output);
		// Only phase and the broken mask are saved. Pylon health, cooldowns, bracing and the
		// current action always start fresh after loading.
		output.putInt("Phase", getPhase());
		output.putInt("BrokenObelisks", getBrokenObeliskMask());
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
		super.readAdditionalSaveData(input);
		this.entityData.set(DATA_PHASE, input.getIntOr("Phase", 1));
		int mask = input.getIntOr("BrokenObelisks", 0);
		this.entityData.set(DATA_BROKEN_OBELISKS, mask);
		// Broken pylons get zero health. Intact ones keep the full value set in the constructor,
		// so partial pylon damage is not restored.
		for (int i = 0; i < OBELISKS; i++) if ((mask & (1 << i)) != 0) this.obeliskHealth[i] = 0.0f;
		if (getPhase() >= 2) applyPhaseTwoSpeed();
		else if (getHealth() <= getMaxHealth() * 0.5f) this.phaseShiftPending = true;
		// The bar name is rebuilt because the custom name may have been loaded after the
		// constructor built it.
		if (hasCustomName()) this.bossEvent.setName(barName());
	}
}
