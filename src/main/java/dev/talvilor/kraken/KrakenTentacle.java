/*
 * Spawns and runs a single tentacle attack whose whole behaviour is timed by the entity's own tick
 * count, with no other state machine. On the client it draws a shrinking ring of warning particles
 * until WARN. On the server it plays the emerge effects and hits each entity in its column once
 * while rising, then at SLAM_TICK hits entities along a five-block line in its facing direction
 * before discarding itself. The hit set of entity ids links the two damage phases and is emptied
 * before the slam. The tentacle cannot be damaged and is never saved.
 */
package dev.talvilor.kraken;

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
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * One strike tentacle. Its whole lifecycle is read straight off {@code tickCount}:
 * <ol>
 * <li>{@value WARN} ticks of warning particles.</li>
 * <li>Rise: for {@value RISE} ticks it hurts each target in its column once and throws it up.</li>
 * <li>The slam ({@value SLAM_TICK}): it hits everything along a five-block line in front of it.</li>
 * <li>Sink: removed at {@value LIFETIME}.</li>
 * </ol>
 */
public class KrakenTentacle extends Entity implements GeoEntity {

	public static final int WARN = 26; // telegraph before anything rises
	public static final int RISE = 8;      // the rise; anything in the column is hit
	public static final int TOWER = 10;    // fully up before the slam
	public static final int SLAM = 7;      // 7 ticks = 0.35s
	public static final int SINK = 16;     // ticks after the slam before removal
	/** Tick at which the slam lands. */
	public static final int SLAM_TICK = WARN + RISE + TOWER + SLAM;
	/**
	 * With the values above, SLAM_TICK = 26 + 8 + 10 + 7 = 51 and LIFETIME = 51 + 16 = 67.
	 */
	public static final int LIFETIME = SLAM_TICK + SINK;
	public static final double REACH = 5.0;

	private static final RawAnimation STRIKE = RawAnimation.begin()
			.thenPlayAndHold("animation.kraken_tentacle.strike");

	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private @Nullable KrakenEntity owner;
	/**
	 * Set by spawn; the rise hit deals half this and the slam deals the full amount.
	 */
	private float damage = 12.0F;
	private boolean harmless; // still rises as a tell, but hurts nothing
	/**
	 * Entity ids already struck during the rise, so an entity that stays in the column is hurt
	 * once rather than every tick.
	 */
	private final Set<Integer> hit = new HashSet<>();

	public KrakenTentacle(EntityType<? extends KrakenTentacle> type, Level level) {
		super(type, level);
		// noPhysics keeps the tentacle planted at its spawn point without collision.
		noPhysics = true; // stays planted, no collision
	}

	static KrakenTentacle spawn(ServerLevel level, @Nullable KrakenEntity owner, Vec3 base, Vec3 towards,
			float damage, boolean harmless) {
		KrakenTentacle t = new KrakenTentacle(Kraken.TENTACLE.get(), level);
		// atan2 gives the angle from base to towards in radians, which is converted to degrees and
		// offset by -90. That makes directionFromRotation(0, yaw) in tick point exactly at
		// towards.
		float yaw = (float) (Mth.atan2(towards.z - base.z, towards.x - base.x) * 57.2957763671875) - 90.0F;
		t.snapTo(base.x, base.y, base.z, yaw, 0.0F);
		t.owner = owner;
		t.damage = damage;
		t.harmless = harmless;
		level.addFreshEntity(t);
		return t;
	}

	public int age() { return tickCount; }

	/** True once the warning phase is over and the tentacle has surfaced. */
	public boolean emerged() { return age() >= WARN; }

	@Override
	public void tick() {
		super.tick();
		int t = age();
		// Pitch 0 keeps the slam direction flat, along the yaw set at spawn.
		Vec3 forward = Vec3.directionFromRotation(0.0F, getYRot());
		// Water in the tentacle's own block or the block under it switches the effects to bubbles.
		boolean wet = level().getFluidState(blockPosition()).is(FluidTags.WATER)
				|| level().getFluidState(blockPosition().below()).is(FluidTags.WATER);

		if (level().isClientSide()) { // the warning boil, tightening towards the spot
			if (t >= 0 && t < WARN) {
				// The ring shrinks from radius 1.4 at tick 0 to about 0.44 at tick 25, closing in
				// on the strike point.
				double r = 1.4 - (t / (double) WARN);
				for (int i = 0; i < 3; i++) {
					double a = random.nextDouble() * Math.PI * 2.0;
					double x = getX() + Math.cos(a) * r, z = getZ() + Math.sin(a) * r;
					level().addParticle(wet ? ParticleTypes.BUBBLE_COLUMN_UP : ParticleTypes.POOF,
							x, getY() + 0.1, z, 0, 0.1, 0);
					// Splashes join the boil only in the last 12 warning ticks, 14 to 25.
					if (t > WARN - 13) {
						level().addParticle(ParticleTypes.SPLASH, x, getY() + 0.6, z, 0, 0.2, 0);
					}
				}
				if (!wet) { // on dry ground, kick up particles of the block below
					BlockState below = level().getBlockState(blockPosition().below());
					if (!below.isAir()) {
						level().addParticle(new BlockParticleOption(ParticleTypes.BLOCK, below),
								getX(), getY() + 0.1, getZ(), 0, 0.1, 0);
					}
				}
			}
			return;
		}
		ServerLevel level = (ServerLevel) level();

		// Fires on exactly one tick, as the warning ends and the rise begins.
		if (t == WARN) {
			level.playSound(null, getX(), getY(), getZ(), Kraken.EMERGE.get(), SoundSource.HOSTILE,
					2.0F, 0.8F + random.nextFloat() * 0.2F);
			level.sendParticles(wet ? ParticleTypes.BUBBLE : ParticleTypes.CLOUD, getX(), getY() + 0.5, getZ(),
					30, 0.5, 0.8, 0.5, 0.15);
			level.sendParticles(ParticleTypes.SPLASH, getX(), getY() + 1.0, getZ(), 40, 0.6, 0.3, 0.6, 0.3);
		}

		// while rising, hit each target in the column once
		if (!harmless && t >= WARN && t < WARN + RISE) {
			// The column spans 2 blocks wide and from 0.5 below to 4.5 above the base; the set's
			// add returns false for repeats, which skips entities already struck.
			AABB column = new AABB(getX() - 1, getY() - 0.5, getZ() - 1, getX() + 1, getY() + 4.5, getZ() + 1);
			for (Entity e : targets(level, column)) {
				if (hit.add(e.getId())) {
					strike(level, e, damage * 0.5F, new Vec3(0, 0.9, 0));
				}
			}
		}

		// The lash sound plays two ticks early, at 49, as a last cue before the slam.
		if (t == SLAM_TICK - 2) {
			level.playSound(null, getX(), getY(), getZ(), Kraken.LASH.get(), SoundSource.HOSTILE, 2.0F, 0.7F);
		}

		if (t == SLAM_TICK) { // the slam: hit what lies along the line in front
			level.playSound(null, getX(), getY(), getZ(), Kraken.SLAM.get(), SoundSource.HOSTILE,
					3.0F, 0.75F + random.nextFloat() * 0.15F);
			// particles along the slam line show where it hits
			for (int i = 1; i <= 5; i++) {
				Vec3 p = position().add(forward.scale(i));
				level.sendParticles(wet ? ParticleTypes.BUBBLE : ParticleTypes.SPLASH,
						p.x, p.y + 0.5, p.z, 12, 0.4, 0.3, 0.4, 0.2);
				level.sendParticles(ParticleTypes.SPLASH, p.x, p.y + 1.0, p.z, 10, 0.4, 0.2, 0.4, 0.4);
			}
			if (!harmless) {
				Vec3 end = position().add(forward.scale(REACH));
				AABB line = new AABB(position(), end).inflate(0.9, 0.0, 0.9).expandTowards(0, 1.8, 0);
				// Clearing the rise hits here lets entities struck while it rose be hit again by
				// the slam.
				hit.clear();
				for (Entity e : targets(level, line)) {
					Vec3 c = e.position();
					// along is the entity's distance along the slam line. It is clamped to 0..5 to
					// find the nearest point on the line segment.
					double along = c.subtract(position()).dot(forward);
					Vec3 closest = position().add(forward.scale(Mth.clamp(along, 0.0, REACH)));
					// The box is only a coarse filter; here the horizontal gap must be within 1.1
					// plus half the entity's width, e.g. 1.4 for a width of 0.6.
					if (new Vec3(c.x - closest.x, 0, c.z - closest.z).length() <= 1.1 + e.getBbWidth() / 2.0F) {
						if (e instanceof AbstractBoat boat) {
							boat.ejectPassengers();
							boat.hurtServer(level, level.damageSources().generic(), 100.0F); // wreck the boat
							continue;
						}
						// strike keeps 30% of the current velocity and adds this push, which
						// points back toward the base and downward.
						strike(level, e, damage, forward.scale(-0.35).add(0, -0.5, 0));
					}
				}
			}
		}

		// Removal also ends the client-side copy, so the entity never outlives its animation.
		if (t >= LIFETIME) {
			discard();
		}
	}

	/** Living entities and boats, except the kraken itself and creative or spectator players. */
	private Iterable<Entity> targets(ServerLevel level, AABB box) {
		// Boats are included so strikes can wreck them; KrakenPart is excluded along with the
		// kraken so the owner never hits itself.
		return level.getEntities(this, box, e -> e.isAlive()
				&& !(e instanceof KrakenEntity) && !(e instanceof KrakenPart)
				&& (e instanceof LivingEntity || e instanceof AbstractBoat)
				&& !(e instanceof Player p && (p.isCreative() || p.isSpectator())));
	}

	private void strike(ServerLevel level, Entity e, float amount, Vec3 push) {
		if (e instanceof AbstractBoat boat) {
			boat.ejectPassengers();
			boat.hurtServer(level, level.damageSources().generic(), 100.0F);
			return;
		}
		DamageSource source = owner != null ? level.damageSources().mobAttack(owner)
				: level.damageSources().generic();
		e.hurtServer(level, source, amount);
		// Scaling to 30% first means a fast-moving target can't carry its own speed through the
		// push.
		e.setDeltaMovement(e.getDeltaMovement().scale(0.3).add(push));
		e.syncVelocity = true;
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		// A transition of 0 ticks starts the strike animation at once, and play-and-hold keeps its
		// last frame until removal.
		controllers.add(new AnimationController<>("main", 0,
				state -> state.setAndContinue(STRIKE)));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {}

	/**
	 * Returning false makes the tentacle ignore all damage, so it can't be killed before its timed
	 * removal.
	 */
	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }

	/**
	 * Not saved, so a tentacle never returns after a reload with a reset tick count.
	 */
	@Override
	public boolean shouldBeSaved() { return false; }

	@Override
	protected void readAdditionalSaveData(ValueInput input) {}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {}

	/**
	 * Searches down from {@code nearY + 3} for up to ten blocks for water; returns a spot just
	 * below its top, or null if a solid block comes first or no water is found.
	 */
	static @Nullable Vec3 surfaceSpot(ServerLevel level, double x, double z, double nearY) {
		// The search begins three blocks above nearY and runs ten blocks down, e.g. nearY 62
		// checks y 65 to 56. Air is passed, the first water found wins, and any collision shape
		// stops the search.
		BlockPos.MutableBlockPos p = BlockPos.containing(x, nearY + 3, z).mutable();
		for (int i = 0; i < 10; i++) {
			if (level.getFluidState(p).is(FluidTags.WATER)) {
				return new Vec3(x, p.getY() + 0.9, z);
			}
			if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()) {
				return null; // blocked by a solid block
			}
			p.move(0, -1, 0);
		}
		return null;
	}
}
