/*
 * Item that starts the Spore Warden summoning rite. use checks the conditions on the server and
 * either fails at once with an overlay message or starts a 40 tick pour; the client always starts
 * using. finishUsingItem runs the same checks again, because the player may have moved or turned
 * during the pour. It then places a SporeRite on the ground six blocks ahead and applies a
 * cooldown. problem and callSpot are also package-visible for reuse.
 */
package dev.talvilor.sporewarden;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

import org.jspecify.annotations.Nullable;

/**
 * Spore Chalice: poured out in a mushroom biome under open sky, it starts a
 * summoning rite six blocks ahead of the holder.
 */
public class SporeChaliceItem extends Item {
	private static final int USE_TICKS = 40;

	public SporeChaliceItem(Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		if (level instanceof ServerLevel server) {
			String problem = problem(server, player);
			if (problem != null) {
				// The problem string is the last part of the translation key, so each new problem
				// value needs a matching key.
				player.sendOverlayMessage(Component.translatable("message.forsaken_bosses.spore_chalice." + problem));
				// Quiet, high-pitched pour as failure feedback, against the louder and lower pour
				// on success.
				server.playSound(null, player.getX(), player.getY(), player.getZ(), SporeWarden.CHALICE_POUR.get(),
						SoundSource.PLAYERS, 0.5f, 1.5f);
				return InteractionResult.FAIL;
			}
			server.playSound(null, player.getX(), player.getY(), player.getZ(), SporeWarden.CHALICE_POUR.get(),
					SoundSource.PLAYERS, 1.4f, 0.85f);
		}
		player.startUsingItem(hand);
		return InteractionResult.CONSUME;
	}

	@Override
	public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remaining) {
		// Particles every fourth remaining tick, ten bursts over the 40 tick pour.
		if (level instanceof ServerLevel server && remaining % 4 == 0) {
			server.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, entity.getX(), entity.getY() + 1.4, entity.getZ(),
					6, 0.6, 0.4, 0.6, 0.02);
		}
	}

	@Override
	public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
		if (!(level instanceof ServerLevel server) || !(entity instanceof Player player)) {
			return stack;
		}
		// callSpot is computed again because problem does not return it; a null spot with no
		// problem still reports "cramped".
		String problem = problem(server, player);
		BlockPos ground = callSpot(server, player);
		if (problem != null || ground == null) {
			player.sendOverlayMessage(
					Component.translatable("message.forsaken_bosses.spore_chalice." + (problem != null ? problem : "cramped")));
			return stack;
		}
		SporeRite rite = new SporeRite(SporeWarden.RITE.get(), server);
		// Centre of the ground block, one block up, so the rite stands on top of it.
		rite.setPos(ground.getX() + 0.5, ground.getY() + 1, ground.getZ() + 0.5);
		rite.setup(player);
		server.addFreshEntity(rite);
		server.playSound(null, rite.getX(), rite.getY(), rite.getZ(), SporeWarden.CHALICE_POUR.get(),
				SoundSource.PLAYERS, 1.8f, 0.65f);
		player.sendOverlayMessage(Component.translatable("message.forsaken_bosses.spore_chalice.started"));
		// 100 tick cooldown on success only, and the stack is kept in creative.
		player.getCooldowns().addCooldown(stack, 100);
		if (!player.getAbilities().instabuild) {
			stack.shrink(1);
		}
		return stack;
	}

	@Override
	public int getUseDuration(ItemStack stack, LivingEntity user) {
		return USE_TICKS;
	}

	@Override
	public ItemUseAnimation getUseAnimation(ItemStack stack) {
		return ItemUseAnimation.TRIDENT;
	}

	/**
	 * True for the listed vanilla biomes or the mushroom tag. Otherwise it matches the biome key
	 * path case-insensitively, so a path like "spore_caves" counts. A biome without a key is
	 * false.
	 */
	public static boolean isMushroomBiome(Holder<Biome> biome) {
		if (biome.is(Biomes.MUSHROOM_FIELDS) || biome.is(Biomes.DARK_FOREST)
				|| biome.is(Biomes.CRIMSON_FOREST) || biome.is(Biomes.WARPED_FOREST)
				|| biome.is(Tags.Biomes.IS_MUSHROOM)) {
			return true;
		}
		// Untagged modded mushroom biomes: check the key path instead
		return biome.unwrapKey().map(key -> {
			String path = key.identifier().getPath().toLowerCase(Locale.ROOT);
			return path.contains("mushroom") || path.contains("fungal") || path.contains("fungi")
					|| path.contains("myceli") || path.contains("spore");
		}).orElse(false);
	}

	/**
	 * Why the summon can't happen here, or null when it can.
	 */
	static @Nullable String problem(ServerLevel level, Player player) {
		BlockPos pos = player.blockPosition();
		if (!isMushroomBiome(level.getBiome(pos))) {
			return "not_mushroom";
		}
		BlockPos ground = callSpot(level, player);
		if (ground == null) {
			return "cramped";
		}
		// The sky rule is skipped in dimensions whose type has a ceiling.
		if (!level.dimensionType().hasCeiling() && !level.canSeeSky(ground.above())) {
			return "not_open_sky";
		}
		// There must be room above the call spot (checked after the sky rule so
		// a buried spot reports the sky, not the squeeze).
		if (!SporeRite.roomAbove(level, ground)) {
			return "cramped";
		}
		// One Warden or rite nearby at a time
		AABB nearby = new AABB(pos).inflate(96);
		if (!level.getEntitiesOfClass(SporeWardenEntity.class, nearby).isEmpty()
				|| !level.getEntitiesOfClass(SporeRite.class, nearby).isEmpty()) {
			return "already";
		}
		return null;
	}

	/** Ground below the point 6 blocks ahead of the player, or null if none is found. */
	static @Nullable BlockPos callSpot(ServerLevel level, Player player) {
		// Flattens the look vector to the horizontal plane. When looking straight up or down, its
		// length is near zero, so it falls back to +Z.
		Vec3 look = player.getLookAngle().multiply(1, 0, 1);
		Vec3 dir = look.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : look.normalize();
		return SporeWardenFightGoal.groundBelow(level, player.position().add(dir.scale(6)), 4);
	}
}
