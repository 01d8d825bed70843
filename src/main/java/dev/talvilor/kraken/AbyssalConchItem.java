/*
 * Implements the summoning conch, validating the player's spot on both press and finish. On use,
 * the server checks the spot: ocean biome, water at or just below the feet, a column at least 12
 * deep, columns at least 8 deep 7 blocks away on each axis, and no kraken or rite within 96
 * blocks. A failure sends a message keyed by the reason, plays a quiet high-pitched toot and
 * cancels. Success plays a loud toot and starts a 40-tick use. On finish the checks run again. If
 * they pass, a KrakenRite is spawned at the water surface, a cooldown is set and one conch is
 * consumed unless the player can build instantly.
 */
package dev.talvilor.kraken;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/**
 * The summoning item: blown in deep, open ocean water it starts the Kraken's rite. Otherwise it
 * fails with a message saying why.
 */
public class AbyssalConchItem extends Item {
    /** The water column must be at least this deep at the player's position. */
    public static final int DEPTH = 12;
    /** ...and this deep this far away on each axis — the open-water ring. */
    public static final int DEPTH_AROUND = 8;
    /**
     * Distance in blocks from the surface block to each of the four ring probes.
     */
    public static final int AROUND = 7;
    /** ~2s of blowing before the rite starts. */
    private static final int USE_TICKS = 40;

    public AbyssalConchItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The client skips the checks and always starts using; only the server can refuse or start
        // the rite.
        if (level instanceof ServerLevel server) {
            String problem = problem(server, player);
            if (problem != null) {
                player.sendOverlayMessage(Component.translatable("message.forsaken_bosses.abyssal_conch." + problem));
                server.playSound(null, player.getX(), player.getY(), player.getZ(), Kraken.CONCH.get(),
                    SoundSource.PLAYERS, 0.5F, 1.6F);
                // Returning before startUsingItem means a refused use never begins the blowing
                // animation on the server.
                return InteractionResult.FAIL;
            }
            // Loud enough to carry far from the player.
            server.playSound(null, player.getX(), player.getY(), player.getZ(), Kraken.CONCH.get(),
                SoundSource.PLAYERS, 4.0F, 1.0F);
        }
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity user) {
        return USE_TICKS;
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.TOOT_HORN;
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        if (level instanceof ServerLevel server && entity instanceof Player player) {
            // Checked again on finish: the world can change while the conch is being blown.
            BlockPos surface = surface(server, player);
            String problem = problem(server, player);
            if (problem == null && surface != null) {
                KrakenRite rite = new KrakenRite(Kraken.RITE.get(), server);
                // Places the rite 0.9 above the base of the topmost water block, near the water's
                // top, at the player's horizontal position.
                rite.setPos(player.getX(), surface.getY() + 0.9, player.getZ());
                // Depth is measured from the same surface and is capped at 64.
                rite.setup(player, depth(server, surface));
                server.addFreshEntity(rite);
                player.sendOverlayMessage(Component.translatable("message.forsaken_bosses.abyssal_conch.started"));
                // 100 ticks, set only when the rite actually starts.
                player.getCooldowns().addCooldown(stack, 100); // 5s
                if (!player.getAbilities().instabuild) {
                    stack.shrink(1);
                }
                return stack;
            }
            if (problem != null) {
                player.sendOverlayMessage(Component.translatable("message.forsaken_bosses.abyssal_conch." + problem));
            }
        }
        return stack;
    }

    /** Translation key suffix naming why the conch won't work, or null when the rite may start. */
    static @Nullable String problem(ServerLevel level, Player player) {
        if (!level.getBiome(player.blockPosition()).is(BiomeTags.IS_OCEAN)) {
            return "not_ocean";
        }
        BlockPos surface = surface(level, player);
        if (surface == null) {
            return "no_water";
        }
        if (depth(level, surface) < DEPTH) {
            return "shallow";
        }
        // The probes sit at (±7, 0) and (0, ±7) on the surface's Y. A probe with no water at that
        // height has depth 0 and so reports narrow.
        for (int[] d : new int[][] {{AROUND, 0}, {-AROUND, 0}, {0, AROUND}, {0, -AROUND}}) {
            if (depth(level, surface.offset(d[0], 0, d[1])) < DEPTH_AROUND) {
                return "narrow";
            }
        }
        // A one-block box grown by 96 on every side, about 193 blocks across, centred on the
        // surface block.
        AABB nearby = new AABB(surface).inflate(96.0);
        if (!level.getEntitiesOfClass(KrakenEntity.class, nearby).isEmpty()
            || !level.getEntitiesOfClass(KrakenRite.class, nearby).isEmpty()) {
            return "already";
        }
        return null;
    }

    /** Topmost water block of the column at or just below the player's feet. */
    static @Nullable BlockPos surface(ServerLevel level, Player player) {
        BlockPos.MutableBlockPos p = player.blockPosition().mutable();
        // Tests the feet block and up to three blocks below it, stopping at the first water.
        for (int i = 0; i < 3 && !level.getFluidState(p).is(FluidTags.WATER); i++) {
            p.move(0, -1, 0);
        }
        if (!level.getFluidState(p).is(FluidTags.WATER)) {
            return null;
        }
        // Climbs to the topmost connected water block and stops at the world's max Y so the scan
        // cannot leave the world.
        while (level.getFluidState(p.above()).is(FluidTags.WATER) && p.getY() < level.getMaxY()) {
            p.move(0, 1, 0);
        }
        return p.immutable();
    }

    /** Water blocks straight down from the surface, capped at 64. */
    static int depth(ServerLevel level, BlockPos top) {
        BlockPos.MutableBlockPos p = top.mutable();
        int depth = 0;
        // The cap bounds the scan. A 100-deep column reports 64, which still passes both depth
        // thresholds.
        while (depth < 64 && level.getFluidState(p).is(FluidTags.WATER)) {
            depth++;
            p.move(0, -1, 0);
        }
        return depth;
    }
}
