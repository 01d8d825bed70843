/*
 * Short-lived marker entity that runs the summoning sequence on the server. setup stores the
 * summoner's UUID. Each tick then draws a narrowing sand spiral and a flame ring and plays rumble
 * and cast sounds on fixed ticks. At ARRIVAL_TICK it calls arrive and removes itself. arrive
 * spawns the boss facing the summoner, targets them if they are in survival, plays the arrival
 * effects and pushes nearby players outward. The rite can't be hurt and is never saved, so if it
 * is unloaded it is gone rather than resumed.
 */
package dev.talvilor.dunesovereign;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Summoning rite: a sand funnel builds up for {@link #ARRIVAL_TICK} ticks, then the Dune Sovereign
 * arrives and nearby players are pushed away.
 */
public class DuneRite extends Entity {
	/** Ticks of build-up before the sovereign lands. */
	static final int ARRIVAL_TICK = 120;

	/**
	 * Stored as a UUID and looked up every tick. It stays null if setup was never called, and in
	 * that case the boss gets a random yaw and no target.
	 */
	private @Nullable UUID summoner;

	public DuneRite(EntityType<? extends DuneRite> type, Level level) {
		super(type, level);
		// With no physics the rite ignores gravity and collisions and stays at its spawn point.
		noPhysics = true;
	}

	/** Remembers the player who started the rite. */
	void setup(Player player) {
		summoner = player.getUUID();
	}

	@Override
	public void tick() {
		super.tick();
		if (!(level() instanceof ServerLevel level)) {
			return;
		}
		// tickCount is already 1 on the first tick, so rebase it to start at 0.
		int t = tickCount - 1;
		// This is null when the summoner is offline or not in this level. The rite keeps running
		// either way.
		Player summoner = this.summoner == null ? null : level.getPlayerByUUID(this.summoner);

		// The funnel: sand streams spiralling around the rite point, narrowing over time.
		double radius = Math.max(1.0, 5.2 - t / 24.0);
		for (int i = 0; i < 6; i++) {
			// Six streams sit 60 degrees apart, and the whole set turns 0.28 radians each tick.
			double a = t * 0.28 + i * (Math.PI / 3.0);
			// The height climbs over each 30-tick cycle and then drops back. For example, t=15
			// gives 0.2 + 0.5 × 3.5 = 1.95.
			double h = 0.2 + (t % 30) / 30.0 * 3.5;
			level.sendParticles(new BlockParticleOption(ParticleTypes.FALLING_DUST, Blocks.SAND.defaultBlockState()),
					getX() + Math.cos(a) * radius, getY() + h, getZ() + Math.sin(a) * radius, 1, 0.1, 0.1, 0.1, 0.05);
		}
		// Every fourth tick, four flames are placed 90 degrees apart on a ring of radius 2.4,
		// bobbing up and down by 0.4.
		if (t % 4 == 0) {
			for (int c = 0; c < 4; c++) {
				double a = t * 0.06 + c * (Math.PI / 2.0);
				level.sendParticles(ParticleTypes.FLAME, getX() + Math.cos(a) * 2.4, getY() + 1.5 + Math.sin(t * 0.2 + c) * 0.4,
						getZ() + Math.sin(a) * 2.4, 1, 0.05, 0.15, 0.05, 0.01);
			}
		}
		// Volume and pitch rise as t grows: t=0 plays at 1.6 and 0.75, and t=108 plays at about
		// 2.46 and 1.07.
		if (t == 0 || t == 30 || t == 60 || t == 90 || t == 108) {
			level.playSound(null, getX(), getY(), getZ(), DuneSovereign.RITE_RUMBLE.get(), SoundSource.HOSTILE,
					1.6f + t * 0.008f, 0.75f + t * 0.003f);
		}
		if (t == 25 || t == 65 || t == 100) {
			level.playSound(null, getX(), getY(), getZ(), DuneSovereign.FUNNEL_CAST.get(), SoundSource.HOSTILE,
					2.0f, 0.75f + t * 0.003f);
		}

		// t first equals 120 on the 121st tick. discard follows at once, so arrive runs only once.
		if (t >= ARRIVAL_TICK) {
			arrive(level, summoner);
			discard();
		}
	}

	/** Spawns the boss facing the summoner, with the roar, a sand burst and a knockback push. */
	private void arrive(ServerLevel level, @Nullable Player summoner) {
		DuneSovereignEntity boss = DuneSovereign.DUNE_SOVEREIGN.get().create(level, EntitySpawnReason.TRIGGERED);
		// If create fails, nothing is spawned, but tick still discards the rite, so the summon
		// ends with no boss.
		if (boss == null) {
			return;
		}
		// atan2 gives the angle from +X toward the summoner, and subtracting 90 turns it into yaw.
		// For example, a summoner due +Z gives atan2(1, 0) = 90°, which becomes yaw 0.
		float yaw = summoner != null
				? (float) (Mth.atan2(summoner.getZ() - getZ(), summoner.getX() - getX()) * (180.0f / (float) Math.PI)) - 90f
				: random.nextFloat() * 360f;
		boss.snapTo(getX(), getY(), getZ(), yaw, 0f);
		boss.yBodyRot = yaw;
		boss.yHeadRot = yaw;
		// This keeps the summoned boss from despawning like an ordinary monster.
		boss.setPersistenceRequired();
		// Creative and spectator summoners are never set as the target, but the boss still faces
		// them.
		if (summoner != null && !summoner.isCreative() && !summoner.isSpectator()) {
			boss.setTarget(summoner);
		}
		level.addFreshEntity(boss);

		DuneSovereign.roar(level, getX(), getY() + 3.8, getZ(), 5.0f, 0.8f);
		level.playSound(null, getX(), getY() + 2.8, getZ(), DuneSovereign.OBELISK_REFORM.get(),
				SoundSource.HOSTILE, 2.4f, 0.88f);
		level.playSound(null, getX(), getY() + 1.2, getZ(), DuneSovereign.SAND_SHIFT.get(),
				SoundSource.HOSTILE, 2.2f, 0.75f);
		level.sendParticles(new BlockParticleOption(ParticleTypes.FALLING_DUST, Blocks.SAND.defaultBlockState()),
				getX(), getY() + 2.0, getZ(), 80, 2.2, 1.5, 2.2, 0.14);
		level.sendParticles(ParticleTypes.FLAME, getX(), getY() + 3.0, getZ(), 50, 1.8, 1.5, 1.8, 0.1);

		// Knockback: non-creative players near the boss are shoved horizontally away from the rite.
		for (Player p : level.getEntitiesOfClass(Player.class, boss.getBoundingBox().inflate(10.0), Player::isAlive)) {
			if (p.isCreative() || p.isSpectator()) {
				continue;
			}
			// The y part is zeroed so the push direction is horizontal and comes only from the
			// player's offset from the rite.
			Vec3 away = p.position().subtract(position()).multiply(1, 0, 1);
			// A player standing almost exactly on the rite point is pushed toward +X, so a
			// near-zero vector is never normalized.
			Vec3 dir = away.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : away.normalize();
			p.push(dir.x * 1.15, 0.45, dir.z * 1.15);
			// Marking the velocity for sync sends the push to the player's client, which controls
			// that player's movement.
			p.syncVelocity = true;
		}
	}

	/** True if the 5x5 column, eight blocks tall above the ground position, has no collision. */
	static boolean roomAbove(ServerLevel level, BlockPos ground) {
		// Checks 5 × 5 × 8 = 200 block positions from one block above ground upward, and stops at
		// the first one that has a collision shape.
		for (int x = -2; x <= 2; x++) {
			for (int z = -2; z <= 2; z++) {
				for (int y = 1; y <= 8; y++) {
					BlockPos p = ground.offset(x, y, z);
					if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()) {
						return false;
					}
				}
			}
		}
		return true;
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// Always refuses damage, so attacks never interrupt or remove the rite.
		return false;
	}

	@Override
	public boolean shouldBeSaved() {
		// Never written to the chunk, which matches the noSave flag on its entity type.
		return false;
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
	}
}
