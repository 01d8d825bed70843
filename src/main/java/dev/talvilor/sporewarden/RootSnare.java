/*
 * A root entity with two modes, driven entirely from the server tick. A spike shows warning
 * particles, then during a short rise window damages and launches each eligible entity once, and
 * discards itself at a fixed age. A snare grabs the first eligible entity near it just after
 * rising, or a victim it is handed, and holds it in place until the hold time ends or the victim
 * is dead, removed or in creative or spectator mode. Damage taken by a snare adds cracks until it
 * shatters. The factories must set mode, owner, damage and warn delay before the entity is added,
 * because tick reads them from its first call.
 */
package dev.talvilor.sporewarden;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Root rising from the ground.
 *
 * As a spike (snare false) it warns for a few ticks, then rises, damaging and
 * launching whatever stands over it once, and sinks again.
 * As a snare it pins the first target it catches until the hold runs out, the
 * target is gone, or it has taken {@link #STRENGTH} cracks (axe hits count 3,
 * fire or explosions 2, anything else 1).
 */
public class RootSnare extends Entity implements GeoEntity {
	/**
	 * All timings compare against tickCount. For a spike: warning until tick 10, hit window ticks
	 * 10 through 15, sink particles at 34, removal at 40. A snare holds until its own warnTicks
	 * plus 75, so a snare created with warnTicks 0 releases at tick 75.
	 */
	public static final int SPIKE_WARN = 10;
	public static final int SPIKE_RISEN = 15;
	public static final int SPIKE_SINK = 34;
	public static final int SPIKE_LIFETIME = 40;
	public static final int SNARE_DURATION = 75;
	/**
	 * Also the power of one axe hit, so a single axe blow shatters a snare, while fire or
	 * explosions need two hits and anything else three.
	 */
	public static final int STRENGTH = 3;

	/** Whether the root is a snare, synced so the client, which picks what a player strikes, knows it too. */
	private static final EntityDataAccessor<Boolean> DATA_SNARE = SynchedEntityData.defineId(RootSnare.class, EntityDataSerializers.BOOLEAN);

	private static final RawAnimation RISE = RawAnimation.begin().thenPlayAndHold("animation.root_snare.rise");

	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

	@Nullable
	private LivingEntity owner;
	@Nullable
	private LivingEntity trapped;
	private float damage;
	private boolean snare;
	/**
	 * Age at which the root bursts. Spikes always use SPIKE_WARN; snares take the value passed to
	 * spawnSnare.
	 */
	private int warnTicks = SPIKE_WARN;
	private int cracks;
	/**
	 * Set once the burst has happened, which ends the warning phase. snareVictim sets it up front
	 * so there is no warning and no burst effects.
	 */
	private boolean burstDone;
	/**
	 * Entity ids already struck by this spike, so each target takes damage at most once during the
	 * rise window.
	 */
	private final Set<Integer> hit = new HashSet<>();

	public RootSnare(EntityType<? extends RootSnare> type, Level level) {
		super(type, level);
		this.noPhysics = true;
	}

	/**
	 * Random yaw only varies how the model looks. Sets the spike fields before addFreshEntity so
	 * the first tick already sees them.
	 */
	static RootSnare spawnSpike(ServerLevel level, @Nullable LivingEntity owner, Vec3 base, float damage) {
		RootSnare r = new RootSnare(SporeWarden.ROOT_SNARE.get(), level);
		r.snapTo(base.x, base.y, base.z, level.getRandom().nextFloat() * 360f, 0);
		r.owner = owner;
		r.damage = damage;
		r.snare = false;
		r.warnTicks = SPIKE_WARN;
		level.addFreshEntity(r);
		return r;
	}

	static RootSnare spawnSnare(ServerLevel level, @Nullable LivingEntity owner, Vec3 base, float damage,
			int warnTicks) {
		RootSnare r = new RootSnare(SporeWarden.ROOT_SNARE.get(), level);
		r.snapTo(base.x, base.y, base.z, level.getRandom().nextFloat() * 360f, 0);
		r.owner = owner;
		r.damage = damage;
		r.snare = true;
		r.entityData.set(DATA_SNARE, true);
		r.warnTicks = warnTicks;
		level.addFreshEntity(r);
		return r;
	}

	static RootSnare snareVictim(ServerLevel level, @Nullable LivingEntity owner, LivingEntity victim, float damage) {
		// Warn delay 0 and a preset victim: the snare holds immediately and only the hold-time
		// check at tick 75 or the victim's state end it.
		RootSnare r = spawnSnare(level, owner, victim.position(), damage, 0);
		r.trapped = victim;
		r.burstDone = true;
		// The catch damage is dealt here directly because presetting trapped makes tick skip its
		// own catch step.
		if (damage > 0f) {
			DamageSource src = owner != null
					? victim.damageSources().indirectMagic(r, owner)
					: victim.damageSources().magic();
			victim.hurtServer(level, src, damage);
		}
		level.playSound(null, victim.getX(), victim.getY(), victim.getZ(), SporeWarden.ROOT_RISE.get(),
				owner instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE, 1.4f, 0.9f);
		return r;
	}

	@Override
	public void tick() {
		super.tick();
		if (!(level() instanceof ServerLevel level)) {
			return;
		}
		int age = this.tickCount;
		// Block half a block below the root, used only to pick the warning particle.
		BlockState ground = level.getBlockState(BlockPos.containing(getX(), getY() - 0.5, getZ()));

		// Warning phase: particles every other tick, nothing else happens until the burst.
		if (!burstDone && age < warnTicks) {
			if (age % 2 == 0) {
				level.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, getX(), getY() + 0.15, getZ(), 2,
						0.4, 0.05, 0.4, 0.02);
				if (!ground.isAir()) {
					level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
							getX(), getY() + 0.05, getZ(), 3, 0.4, 0, 0.4, 0.05);
				}
			}
			return;
		}
		if (!burstDone && age >= warnTicks) {
			burstDone = true;
			if (damage > 0f) {
				level.playSound(null, getX(), getY(), getZ(), SporeWarden.ROOT_RISE.get(), soundSource(),
						1.4f, 0.8f + random.nextFloat() * 0.25f);
			}
			level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.DARK_OAK_LOG.defaultBlockState()),
					getX(), getY() + 0.5, getZ(), 12, 0.4, 0.4, 0.4, 0.12);
		}

		if (!snare) {
			// spike hit window: each target is hit once while the root rises
			if (age >= warnTicks && age <= SPIKE_RISEN && damage > 0f) {
				for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
						getBoundingBox().inflate(0.2, 0, 0.2), ent -> ent.isAlive() && canHit(ent))) {
					// Set.add returns false for an id already present, which skips entities hit on
					// an earlier tick.
					if (!hit.add(e.getId())) {
						continue;
					}
					DamageSource src = owner != null
							? damageSources().indirectMagic(this, owner)
							: damageSources().magic();
					// The upward push of 0.72 is applied only when the hurt call reports the
					// damage landed.
					if (e.hurtServer(level, src, damage)) {
						e.push(0, 0.72, 0);
						e.syncVelocity = true;
					}
				}
			}
			if (age == SPIKE_SINK) {
				level.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, getX(), getY() + 0.6, getZ(), 6, 0.4, 0.3, 0.4, 0.03);
			}
			if (age >= SPIKE_LIFETIME) {
				discard();
			}
			return;
		}

		// trap the first target touching the snare shortly after the rise
		if (trapped == null && age <= warnTicks + 4) {
			for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
					getBoundingBox().inflate(0.4, 0.2, 0.4), ent -> ent.isAlive() && canHit(ent))) {
				trapped = e;
				DamageSource src = owner != null
						? damageSources().indirectMagic(this, owner)
						: damageSources().magic();
				e.hurtServer(level, src, damage);
				break;
			}
		}

		int holdEnd = warnTicks + SNARE_DURATION;
		LivingEntity v = trapped;
		// Ends the hold when time runs out or the victim can no longer be held, and shatters the
		// root either way.
		if (age >= holdEnd || (v != null && (!v.isAlive() || v.isRemoved()
				|| (v instanceof Player p && (p.isCreative() || p.isSpectator()))))) {
			shatter(level);
			return;
		}

		if (v != null) {
			// 0.16 is 0.4 squared, so the victim is pulled back once it drifts more than 0.4
			// blocks from the root.
			if (v.distanceToSqr(getX(), getY(), getZ()) > 0.16) {
				v.teleportTo(getX(), getY(), getZ());
			}
			// Horizontal motion is zeroed and vertical motion is capped at zero, so the victim can
			// still fall but cannot jump or be knocked upward.
			v.setDeltaMovement(Vec3.ZERO.x, Math.min(0, v.getDeltaMovement().y), Vec3.ZERO.z);
			// Slowness at amplifier 4, hidden, refreshed every tick so it lasts about 25 ticks
			// past release.
			v.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 25, 4, false, false));
			// Extra 2 damage on every tick count that is a multiple of 20 while holding.
			if (age % 20 == 0) {
				DamageSource src = owner != null
						? damageSources().indirectMagic(this, owner)
						: damageSources().magic();
				v.hurtServer(level, src, 2f);
			}
		}
	}

	/**
	 * With a player owner, it spares every player and that player's own tamed entities. Otherwise
	 * it spares the Warden, SporeShroom entities and players in creative or spectator mode.
	 */
	private boolean canHit(LivingEntity e) {
		if (owner instanceof Player holder) {
			return e != holder && !(e instanceof Player)
					&& !(e instanceof OwnableEntity pet && pet.getOwner() == holder);
		}
		return !(e instanceof SporeWardenEntity) && !(e instanceof SporeShroom)
				&& !(e instanceof Player p && (p.isCreative() || p.isSpectator()));
	}

	@Override
	public boolean isPickable() {
		// Only snares can be targeted and hit, which is what lets players break them.
		return entityData.get(DATA_SNARE);
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
		// Spikes ignore all damage. Returning false after removal stops a second hit from
		// shattering twice.
		if (!snare || isRemoved()) {
			return false;
		}
		int power = SporeWardenEntity.isAxeHit(source) ? STRENGTH
				: SporeWardenEntity.isFireHit(level, source) || source.is(DamageTypeTags.IS_EXPLOSION)
					? 2 : 1;
		// Pitch rises with each crack: 1.25 after one crack, 1.4 after two.
		cracks += power;
		level.playSound(null, getX(), getY() + 1, getZ(), SporeWarden.ROOT_BREAK.get(), soundSource(),
				0.9f, 1.1f + cracks * 0.15f);
		level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.DARK_OAK_LOG.defaultBlockState()),
				getX(), getY() + 1, getZ(), 10, 0.4, 0.6, 0.4, 0.12);
		if (cracks >= STRENGTH) {
			shatter(level);
		}
		return true;
	}

	/**
	 * Shared end of every snare: the hold ending, the victim becoming invalid, or enough cracks.
	 */
	private void shatter(ServerLevel level) {
		level.playSound(null, getX(), getY() + 1, getZ(), SporeWarden.ROOT_BREAK.get(), soundSource(),
				1.4f, 0.85f);
		level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.DARK_OAK_LOG.defaultBlockState()),
				getX(), getY() + 1, getZ(), 24, 0.5, 0.8, 0.5, 0.15);
		discard();
	}

	private SoundSource soundSource() {
		return owner instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE;
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		controllers.add(new AnimationController<>("rise", 0, test -> test.setAndContinue(RISE)));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return cache;
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		builder.define(DATA_SNARE, false);
	}

	@Override
	public boolean shouldBeSaved() {
		// Roots are never written to disk, so an unloaded root is simply gone; the save hooks
		// below are empty to match.
		return false;
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
	}
}
