/*
 * Implements a held weapon whose effect depends on how long use was held, plus server-side
 * immunity to poison and nausea for any entity holding it in either hand. use starts item use.
 * onUseTick shows particles on the client and plays a ready sound on the server at the charge
 * threshold. releaseUsing counts the elapsed ticks to pick either the spore orb or the area surge,
 * and both moves set a cooldown on the stack and damage it. The immunity is split between two
 * listeners: one clears existing effects every player tick, and the other refuses new
 * applications.
 */
package dev.talvilor.sporewarden;

import dev.talvilor.TalviLorConfig;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The Crozier's two moves:
 * <ul>
 *   <li><b>Tap</b> &mdash; a released use shorter than {@link #CHARGE_TICKS} fires a
 *       {@link #sporeVolley spore orb}.</li>
 *   <li><b>Hold</b> &mdash; a release after {@link #CHARGE_TICKS} or more triggers a
 *       {@link #rootSurge Root Surge}.</li>
 * </ul>
 * Holding the Crozier also keeps poison and nausea off its holder.
 */
public class MycelialCrozierItem extends Item {
	/** Use ticks needed for a release to become a Root Surge. */
	static final int CHARGE_TICKS = 20;
	/** Most snares per surge. */
	static final int MAX_SNARES = 8;

	public MycelialCrozierItem(Properties properties) {
		super(properties);
	}

	/** Registers the spore immunity hooks. */
	static void register() {
		// Both listeners go on the game event bus; without this call the Crozier still fires but
		// grants no immunity.
		NeoForge.EVENT_BUS.addListener(PlayerTickEvent.Post.class, MycelialCrozierItem::tickHolder);
		NeoForge.EVENT_BUS.addListener(MobEffectEvent.Applicable.class, MycelialCrozierItem::blockToxins);
	}

	/** True if {@code entity} has the Crozier in either hand. */
	public static boolean holdsCrozier(LivingEntity entity) {
		// Checks both hands; blockToxins passes any living entity here, not just players, so mobs
		// holding the Crozier are covered too.
		return entity.getMainHandItem().is(SporeWarden.MYCELIAL_CROZIER.get())
			|| entity.getOffhandItem().is(SporeWarden.MYCELIAL_CROZIER.get());
	}

	private static void tickHolder(PlayerTickEvent.Post event) {
		Player p = event.getEntity();
		// Runs only on the server and only for players, so mobs holding the Crozier rely on
		// blockToxins alone.
		if (p.level().isClientSide() || !holdsCrozier(p))
			return;
		// Clear poison and nausea every tick while the Crozier is held.
		if (p.hasEffect(MobEffects.POISON))
			p.removeEffect(MobEffects.POISON);
		if (p.hasEffect(MobEffects.NAUSEA))
			p.removeEffect(MobEffects.NAUSEA);
	}

	/** Stops poison and nausea from being applied while the Crozier is held. */
	private static void blockToxins(MobEffectEvent.Applicable event) {
		if (!holdsCrozier(event.getEntity()))
			return;
		Holder<MobEffect> eff = event.getEffectInstance().getEffect();
		// Any other effect is left with its default result.
		if (eff == MobEffects.POISON || eff == MobEffects.NAUSEA)
			event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
	}

	@Override
	public int getUseDuration(ItemStack stack, LivingEntity user) {
		return 72000; // effectively held; both moves are read out of the duration ticked
	}

	@Override
	public ItemUseAnimation getUseAnimation(ItemStack stack) {
		return ItemUseAnimation.TRIDENT;
	}

	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		player.startUsingItem(hand);
		// Returning CONSUME after starting use leaves the choice of move to the moment of release.
		return InteractionResult.CONSUME;
	}

	@Override
	public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remaining) {
		// remaining counts down from 72000, so used is the number of ticks held so far; for
		// example, remaining 71980 gives 20.
		int used = getUseDuration(stack, entity) - remaining;
		if (level.isClientSide()) {
			// Spore particles around the user every other tick while charging.
			if (used % 2 == 0) {
				level.addParticle(ParticleTypes.SPORE_BLOSSOM_AIR,
					entity.getRandomX(1.1D),
					entity.getY() + 0.5D + entity.getRandom().nextDouble(),
					entity.getRandomZ(1.1D),
					0.0D, 0.03D, 0.0D);
			}
			return;
		}
		// Plays once, on the exact tick the hold becomes long enough for a Root Surge, to signal
		// that releasing now triggers it.
		if (used == CHARGE_TICKS) {
			level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
				SporeWarden.CROZIER_SURGE.get(), SoundSource.PLAYERS, 0.9F, 1.35F);
		}
	}

	@Override
	public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int remaining) {
		// On the client, or for a user that is not a player, releasing does nothing beyond
		// returning true.
		if (!(level instanceof ServerLevel server) || !(entity instanceof Player player))
			return true;
		int used = getUseDuration(stack, entity) - remaining;
		// A release at 20 or more ticks surges; a release at 19 or fewer fires an orb.
		if (used >= CHARGE_TICKS)
			rootSurge(server, player, stack);
		else
			sporeVolley(server, player, stack);
		return true;
	}

	/** Fires a spore orb along the look vector and returns it. */
	public static SporeOrb sporeVolley(ServerLevel level, Player player, ItemStack stack) {
		Vec3 look = player.getLookAngle().normalize();
		// The orb spawns 1.1 blocks ahead of the eyes along the normalised look vector.
		Vec3 spawn = player.getEyePosition().add(look.scale(1.1D));
		// Slight upward lift on the launch velocity.
		Vec3 vel = look.scale(0.95D).add(0.0D, 0.14D, 0.0D);
		float dmg = (float) TalviLorConfig.CROZIER_ORB_DAMAGE.getAsDouble();
		SporeOrb orb = SporeOrb.spawn(level, player, spawn, vel, dmg, 2);
		level.playSound(null, player.getX(), player.getY(), player.getZ(),
			SporeWarden.CROZIER_CAST.get(), SoundSource.PLAYERS, 1.0F, 1.1F);
		level.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR,
			spawn.x, spawn.y, spawn.z, 12, 0.25D, 0.25D, 0.25D, 0.05D);
		// The cooldown comes from config and is set through the stack, and rootSurge does the
		// same, so one move's cooldown also blocks the other.
		player.getCooldowns().addCooldown(stack, TalviLorConfig.CROZIER_ORB_COOLDOWN.getAsInt());
		stack.hurtAndBreak(1, player, slot(player, stack));
		return orb;
	}

	/**
	 * The Root Surge: snares enemies near the caster, closest first, up to
	 * {@link #MAX_SNARES}; bosses are slowed and take half damage instead. The caster
	 * gains regeneration. Returns the number of snared enemies.
	 */
	public static int rootSurge(ServerLevel level, Player caster, ItemStack stack) {
		double radius = TalviLorConfig.CROZIER_ROOT_RADIUS.getAsDouble();
		float dmg = (float) TalviLorConfig.CROZIER_ROOT_DAMAGE.getAsDouble();
		// The box query is widened by radius on every side, then the squared-distance test trims
		// it to a sphere; only living Enemy entities other than the caster qualify.
		List<LivingEntity> foes = level.getEntitiesOfClass(LivingEntity.class,
			caster.getBoundingBox().inflate(radius),
			e -> e.isAlive() && e != caster && e instanceof Enemy
				&& e.distanceToSqr(caster) <= radius * radius);
		// Sorting by squared distance, nearest first, decides which foes receive the limited
		// snares.
		foes.sort(Comparator.comparingDouble(e -> e.distanceToSqr(caster)));

		int snares = 0;
		for (LivingEntity e : foes) {
			// Bosses get Slowness II for 60 ticks and half damage, and they do not use up a snare;
			// once eight non-bosses are snared, though, the loop stops and any farther bosses are
			// skipped.
			if (e.is(Tags.EntityTypes.BOSSES)) {
				e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 1), caster);
				e.hurtServer(level, level.damageSources().indirectMagic(caster, caster), dmg * 0.5F);
				continue;
			}
			RootSnare.snareVictim(level, caster, e, dmg);
			// The counter increments before the comparison, so the loop stops right after the
			// eighth snare.
			if (++snares >= MAX_SNARES)
				break;
		}

		int regenTicks = TalviLorConfig.CROZIER_REGEN_TICKS.getAsInt();
		// A config value of zero or less disables the regeneration; amplifier 1 is Regeneration
		// II.
		if (regenTicks > 0)
			caster.addEffect(new MobEffectInstance(MobEffects.REGENERATION, regenTicks, 1));

		// Spore burst across the cast radius.
		level.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR,
			caster.getX(), caster.getY() + 1.0D, caster.getZ(), 40, radius * 0.35D, 0.5D, radius * 0.35D, 0.06D);
		level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
			SporeWarden.CROZIER_SURGE.get(), SoundSource.PLAYERS, 1.4F, 0.95F);

		caster.getCooldowns().addCooldown(stack, TalviLorConfig.CROZIER_ROOT_COOLDOWN.getAsInt());
		// The surge costs three durability, against one for an orb.
		stack.hurtAndBreak(3, caster, slot(caster, stack));
		return snares;
	}

	static EquipmentSlot slot(Player player, ItemStack stack) {
		// Compares stack identity with the offhand item, and any other stack counts as main hand;
		// the result tells hurtAndBreak which slot holds the item being damaged.
		return player.getOffhandItem() == stack ? EquipmentSlot.OFFHAND : EquipmentSlot.MAINHAND;
	}
}
