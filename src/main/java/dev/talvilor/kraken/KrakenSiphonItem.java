/*
 * Turns a held item into a continuous water jet that acts once per use tick for as long as the
 * player holds use. Each tick, onUseTick picks a mode from whether the user is in water. swim
 * drives the user along the look direction and drops ink clouds. spray traces a jet that stops at
 * the first block or living thing, pushes the user back, then on the server douses the target or
 * soaks the block. Both modes count ticks since use began to space out sounds, effects and
 * durability loss, and both wear the same stack through hurt.
 */
package dev.talvilor.kraken;

import dev.talvilor.TalviLorConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Kraken's Ink Siphon, used by holding it.
 * <p>
 * ON LAND it is a water jet along the look direction: it pushes the user back (aiming down
 * close to the ground gives lift), puts out fires, quenches lava, shoves what it hits and
 * hurts monsters and water-sensitive mobs.
 * IN THE WATER it jets the user where they look and leaves ink clouds behind.
 */
public class KrakenSiphonItem extends Item {

	static final double JET_RANGE = 14.0;
	static final int HOVER_HEIGHT = 5;
	static final float MONSTER_DAMAGE = 2.0f;
	static final float WATER_HATER_DAMAGE = 5.0f;
	private static final int SWIM_INK_EVERY = 12;

	public KrakenSiphonItem(Properties properties) {
		super(properties);
	}

	/**
	 * 72000 ticks makes the hold effectively unlimited, so onUseTick keeps firing until the player
	 * lets go; onUseTick subtracts the remaining count from this same value to get the elapsed
	 * tick count.
	 */
	@Override
	public int getUseDuration(ItemStack stack, LivingEntity user) { return 72000; }

	@Override
	public ItemUseAnimation getUseAnimation(ItemStack stack) { return ItemUseAnimation.BOW; } // draw-back posture

	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		// Starting use is what makes the game call onUseTick every tick; CONSUME reports the hand
		// as busy without finishing anything.
		player.startUsingItem(hand);
		return InteractionResult.CONSUME;
	}

	@Override
	public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remaining) {
		// used counts up from the start of the hold, so the modulo checks below fire on a fixed
		// rhythm, e.g. used % 5 == 0 every fifth tick.
		int used = getUseDuration(stack, entity) - remaining;

		if (entity.isInWater()) {
			swim(level, entity, stack, used);
		} else {
			spray(level, entity, stack, used);
		}
	}

	/** IN the water: jets where you look, constant while held, with ink clouds behind. */
	private static void swim(Level level, LivingEntity entity, ItemStack stack, int used) {
		Vec3 look = entity.getLookAngle();
		if (entity.isLocalInstanceAuthoritative()) {
			// Velocity moves 35% of the way toward look scaled by 1.05 each tick, so speed builds
			// over a few ticks rather than snapping. It runs only on the side that controls the
			// entity's motion.
			entity.setDeltaMovement(entity.getDeltaMovement().lerp(look.scale(1.05), 0.35));
		}
		// Ink and bubbles appear 1.2 blocks behind the body's mid-height, opposite the look
		// direction.
		Vec3 behind = entity.position().add(0, entity.getBbHeight() / 2.0f, 0).subtract(look.scale(1.2));
		// Bubbles are client-only visuals; the early return keeps the client out of the
		// server-side cloud, sound and durability code below.
		if (level.isClientSide()) {
			for (int i = 0; i < 3; i++) {
				level.addParticle(ParticleTypes.BUBBLE,
						behind.x + entity.getRandom().nextGaussian() * 0.2,
						behind.y + entity.getRandom().nextGaussian() * 0.2,
						behind.z + entity.getRandom().nextGaussian() * 0.2,
						-look.x * 0.3, -look.y * 0.3, -look.z * 0.3);
			}
			return;
		}
		ServerLevel server = (ServerLevel) level;
		entity.resetFallDistance();
		// One ink cloud every 12 ticks; a cloud every tick would pile up dozens of overlapping
		// clouds.
		if (used % SWIM_INK_EVERY == 0) {
			InkCloud.spawn(server, behind, 2.4f, 70, false, entity);
			server.sendParticles(Kraken.INK.get(), behind.x, behind.y, behind.z, 6, 0.4, 0.4, 0.4, 0.02);
		}
		// Sound and one point of durability every 10 ticks, a slower wear rate than the land
		// spray's every 5.
		if (used % 10 == 0) {
			server.playSound(null, entity.getX(), entity.getY(), entity.getZ(), Kraken.SIPHON.get(),
					SoundSource.PLAYERS, 1.0f, 1.0f + entity.getRandom().nextFloat() * 0.15f);
			hurt(stack, entity); // durability is shared with the land spray
		}
	}

	/** ON land: a water jet along your look, so it follows as you turn. */
	private static void spray(Level level, LivingEntity entity, ItemStack stack, int used) {
		Vec3 eye = entity.getEyePosition();
		Vec3 look = entity.getLookAngle();
		// The jet's full reach comes from config, not from the class constants, and is then
		// shortened to the first wall and then to the first living entity.
		Vec3 end = eye.add(look.scale(TalviLorConfig.SIPHON_RANGE.getAsDouble()));

		// the jet dies at its first wall
		BlockHitResult block = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.ANY, entity));
		// Cutting end at the wall first keeps the entity search below from reaching through solid
		// blocks.
		if (block.getType() != HitResult.Type.MISS) {
			end = block.getLocation();
		}
		// ...and at the first living thing along it
		EntityHitResult hit = ProjectileUtil.getEntityHitResult(entity, eye, end,
				new AABB(eye, end).inflate(1.0), e -> e instanceof LivingEntity
						&& e.isAlive() && !e.isSpectator() && e != entity, eye.distanceToSqr(end));
		// The entity search is limited to the squared distance to the wall point, so only an
		// entity in front of the wall can claim the jet.
		if (hit != null) {
			end = hit.getLocation();
		}

		// Recoil runs on the side that controls the user's motion; on the client it also runs
		// before the particle return, so it applies every tick.
		if (entity.isLocalInstanceAuthoritative()) {
			recoil(level, entity, look); // a small shove every tick of spraying
		}

		if (level.isClientSide()) {
			jetParticles(level, entity, eye, end, look);
			return;
		}

		// server: put out the user, then fires and lava at the target
		ServerLevel server = (ServerLevel) level;
		entity.clearFire();
		// Positive pitch means looking down, so anything steeper than 45 degrees also cancels fall
		// damage that has built up.
		if (entity.getXRot() > 45.0f) {
			entity.resetFallDistance(); // aiming down cushions the fall
		}
		// A living target takes priority; blocks are soaked only when no entity was struck, and
		// only every 4 ticks.
		if (hit != null && hit.getEntity() instanceof LivingEntity target) {
			douse(server, entity, target, look, used);
		} else if (block.getType() == HitResult.Type.BLOCK && used % 4 == 0) {
			soak(server, block);
		}
		// Squirt sound every 6 ticks, durability every 5, so the two rhythms drift apart rather
		// than coinciding.
		if (used % 6 == 0) {
			server.playSound(null, entity.getX(), entity.getY(), entity.getZ(), Kraken.SQUIRT.get(),
					SoundSource.PLAYERS, 0.7f, 1.4f + entity.getRandom().nextFloat() * 0.2f);
		}
		if (used % 5 == 0) {
			hurt(stack, entity);
		}
	}

	/**
	 * Pushes the user opposite to the jet. Aiming steeply down with ground or fluid close below
	 * adds lift; the resulting upward speed is capped.
	 */
	private static void recoil(Level level, LivingEntity entity, Vec3 look) {
		// push away from the jet
		Vec3 push = look.scale(-0.055);
		// aiming down near the ground lifts the user
		if (entity.getXRot() > 50.0f && groundBelow(level, entity.blockPosition())) {
			// Looking straight down, look is (0, -1, 0), so push.y = 0.055 + 0.075 = 0.13 per
			// tick; the cap below holds the total upward speed at 0.32.
			push = push.add(0, 0.075, 0);
		}
		Vec3 v = entity.getDeltaMovement().add(push);
		// cap the upward speed
		entity.setDeltaMovement(v.x, Math.min(v.y, 0.32), v.z);
	}

	/** A solid block or fluid at or up to five blocks below {@code at}. */
	private static boolean groundBelow(Level level, BlockPos at) {
		BlockPos.MutableBlockPos p = at.mutable();
		// Checks six positions, the user's own block and five below; any collision shape or any
		// fluid counts as ground.
		for (int i = 0; i <= 5; i++) {
			if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()
					|| !level.getFluidState(p).isEmpty()) {
				return true;
			}
			p.move(0, -1, 0);
		}
		return false;
	}

	/** A continuous water jet that visibly ENDS at {@code end} (the first struck thing). */
	private static void jetParticles(Level level, LivingEntity entity, Vec3 eye, Vec3 end, Vec3 look) {
		// The jet starts 0.25 below the eye and 0.6 forward so it appears to come from the held
		// item.
		Vec3 start = eye.add(0, -0.25, 0).add(look.scale(0.6));
		Vec3 line = end.subtract(start);
		double length = line.length();
		RandomSource random = entity.getRandom();
		// One particle every 0.7 blocks, e.g. length 7 gives ten particles at d = 0 to 6.3. When
		// length is 0 the loop never runs, so d / length is never evaluated.
		for (double d = 0; d < length; d += 0.7) {
			Vec3 p = start.add(line.scale(d / length));
			level.addParticle(ParticleTypes.SPLASH,
					p.x + random.nextGaussian() * 0.05,
					p.y + random.nextGaussian() * 0.05,
					p.z + random.nextGaussian() * 0.05,
					look.x * 0.4, look.y * 0.4 + 0.05, look.z * 0.4);
		}
		for (int i = 0; i < 3; i++) { // a splash bloom where the water hits
			level.addParticle(ParticleTypes.FALLING_WATER,
					end.x + random.nextGaussian() * 0.25,
					end.y + random.nextGaussian() * 0.25,
					end.z + random.nextGaussian() * 0.25, 0, 0, 0);
		}
		level.addParticle(ParticleTypes.SPLASH, end.x, end.y, end.z, 0, 0.2, 0);
	}

	private static void douse(ServerLevel server, LivingEntity user, LivingEntity target, Vec3 look, int used) {
		// Any player counts as a friend, as does a pet owned by the user; friends are still pushed
		// and extinguished but never damaged.
		boolean friend = target instanceof Player || (target instanceof OwnableEntity pet && pet.getOwner() == user);
		// every pulse adds to the target's current motion
		double resist = target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
		// With resist 0 the shove is 0.16; at 0.5 it is 0.16 × 0.65 = 0.104; at 0.9 it is about
		// 0.059; above 0.9 it drops to a flat 0.02.
		double shove = resist > 0.9 ? 0.02 : 0.16 * (1.0 - resist * 0.7); // knockback-resistant mobs barely budge
		target.push(look.x * shove, look.y * shove * 0.5 + 0.02, look.z * shove);
		target.syncVelocity = true;
		target.clearFire();
		// Damage lands every 6 ticks. Water-sensitive mobs take drowning damage; other Enemy mobs
		// take attack damage; anything that is neither is only pushed.
		if (!friend && used % 6 == 0) {
			if (target.isSensitiveToWater()) { // water-sensitive mobs take drowning damage
				target.hurtServer(server, user.damageSources().drown(),
						(float) TalviLorConfig.SIPHON_WATER_HATER_DAMAGE.getAsDouble());
				server.sendParticles(ParticleTypes.CLOUD, target.getX(), target.getY(0.6), target.getZ(), 4, 0.3, 0.3, 0.3, 0.02);
			} else if (target instanceof Enemy) {
				target.hurtServer(server, user instanceof Player player
						? user.damageSources().playerAttack(player)
						: user.damageSources().mobAttack(user),
						(float) TalviLorConfig.SIPHON_MONSTER_DAMAGE.getAsDouble());
			}
		}
	}

	private static void soak(ServerLevel server, BlockHitResult hit) {
		BlockPos pos = hit.getBlockPos();
		// Lava is handled first and returns, so a lava hit never reaches the fire checks: a source
		// block becomes obsidian and flowing lava becomes cobblestone.
		if (server.getFluidState(pos).is(FluidTags.LAVA)) { // lava hardens to obsidian or cobblestone
			server.setBlockAndUpdate(pos, server.getFluidState(pos).isSource()
					? Blocks.OBSIDIAN.defaultBlockState() : Blocks.COBBLESTONE.defaultBlockState());
			server.levelEvent(1501, pos, 0); // the real lava-fizz
			return;
		}
		// Fire usually sits in the air block next to the struck face, so both the hit block and
		// its neighbour on that face are checked.
		for (BlockPos p : new BlockPos[] { pos, pos.relative(hit.getDirection()) }) {
			BlockState state = server.getBlockState(p);
			if (state.is(BlockTags.FIRE)) {
				server.removeBlock(p, false);
				server.levelEvent(1009, p, 0); // fire-out sound
			} else if (state.is(BlockTags.CAMPFIRES) && state.getValue(CampfireBlock.LIT)) {
				server.setBlockAndUpdate(p, state.setValue(CampfireBlock.LIT, false));
				server.levelEvent(1009, p, 0);
			}
		}
	}

	private static void hurt(ItemStack stack, LivingEntity entity) {
		// The offhand slot is chosen only when the stack is the very same object as the offhand
		// item; otherwise the main hand takes the durability loss.
		EquipmentSlot slot = entity.getOffhandItem() == stack ? EquipmentSlot.OFFHAND : EquipmentSlot.MAINHAND;
		stack.hurtAndBreak(1, entity, slot);
	}
}
