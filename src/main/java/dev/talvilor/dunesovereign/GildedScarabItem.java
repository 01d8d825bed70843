/*
 * Implements the Gilded Scarab, a consumable that summons the Dune Sovereign's rite by channeling.
 * On the server, use() runs problem() and either refuses with an overlay message and a short
 * high-pitched sound or starts a 40-tick use; onUseTick adds flame particles and a rising chime
 * while it runs. finishUsingItem re-runs problem() and callSpot(), because the player may have
 * moved during the channel, then spawns a DuneRite six blocks ahead, sets a 100-tick cooldown and
 * consumes one scarab outside creative mode. isDesertBiome and callSpot are static and shared with
 * the rite checks.
 */
package dev.talvilor.dunesovereign;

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
 * Gilded Scarab, the Dune Sovereign's ritual key. Holding right-click channels for
 * 40 ticks; whether the rite starts is judged again at the moment the channel finishes.
 */
public class GildedScarabItem extends Item {
    /**
     * Drives both getUseDuration and the chime pitch ramp in onUseTick, so changing it shifts
     * both.
     */
    private static final int USE_TICKS = 40;

    public GildedScarabItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The checks need a ServerLevel, so on the client use always starts.
        if (level instanceof ServerLevel server) {
            String problem = problem(server, player);
            if (problem != null) {
                player.sendOverlayMessage(
                        Component.translatable("message.forsaken_bosses.gilded_scarab." + problem));
                // The refusal sound is quieter and higher (0.5 volume, 1.5 pitch) than the start
                // sound below (1.4, 0.9).
                server.playSound(null, player.getX(), player.getY(), player.getZ(),
                        DuneSovereign.SCARAB_INVOKE.get(), SoundSource.PLAYERS, 0.5f, 1.5f);
                return InteractionResult.FAIL;
            }
            server.playSound(null, player.getX(), player.getY(), player.getZ(),
                    DuneSovereign.SCARAB_INVOKE.get(), SoundSource.PLAYERS, 1.4f, 0.9f);
        }
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    @Override
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remaining) {
        if (level instanceof ServerLevel server) {
            // remaining counts down from 40, so particles appear on every fourth tick, ten bursts
            // in all.
            if (remaining % 4 == 0) {
                server.sendParticles(ParticleTypes.FLAME,
                        entity.getX(), entity.getY() + 1.5, entity.getZ(), 4, 0.45, 0.3, 0.45, 0.02);
            }
            // Chimes three times with pitch rising by 0.015 per elapsed tick: 1.10 at 30
            // remaining, 1.25 at 20, 1.40 at 10.
            if (remaining == 30 || remaining == 20 || remaining == 10) {
                server.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                        DuneSovereign.SCARAB_INVOKE.get(), SoundSource.PLAYERS,
                        0.85f, 0.95f + (USE_TICKS - remaining) * 0.015f);
            }
        }
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        if (level instanceof ServerLevel server && entity instanceof Player player) {
            // The checks are repeated here, once the cast has finished.
            String problem = problem(server, player);
            // problem() already maps a null call spot to "cramped", so the fallback here gives the
            // same message.
            BlockPos ground = callSpot(server, player);
            if (problem != null || ground == null) {
                player.sendOverlayMessage(Component.translatable("message.forsaken_bosses.gilded_scarab."
                        + (problem != null ? problem : "cramped")));
                return stack;
            }
            DuneRite rite = new DuneRite(DuneSovereign.RITE.get(), server);
            // Centres the rite on the ground block and sets it one block above.
            rite.setPos(ground.getX() + 0.5, ground.getY() + 1.0, ground.getZ() + 0.5);
            // setup(player) runs before addFreshEntity, so the rite enters the world already
            // configured.
            rite.setup(player);
            server.addFreshEntity(rite);
            server.playSound(null, rite.getX(), rite.getY(), rite.getZ(),
                    DuneSovereign.SCARAB_INVOKE.get(), SoundSource.PLAYERS, 1.8f, 0.7f);
            player.sendOverlayMessage(
                    Component.translatable("message.forsaken_bosses.gilded_scarab.started"));
            player.getCooldowns().addCooldown(stack, 100);
            // instabuild is creative mode, where the scarab is kept.
            if (!player.getAbilities().instabuild) stack.shrink(1);
            return stack;
        }
        // On the client, or for a non-player user, finishing changes nothing.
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

    /** Vanilla biomes and tags first; matching words in the biome path is the last fallback. */
    public static boolean isDesertBiome(Holder<Biome> biome) {
        // Vanilla keys first, then the NeoForge desert and badlands tags, then a lowercase path
        // search, so a path containing "sands" or "oasis" also counts; a biome without a key is
        // never a desert.
        if (biome.is(Biomes.DESERT) || biome.is(Biomes.BADLANDS)
                || biome.is(Biomes.ERODED_BADLANDS) || biome.is(Biomes.WOODED_BADLANDS)) {
            return true;
        }
        if (biome.is(Tags.Biomes.IS_DESERT) || biome.is(Tags.Biomes.IS_BADLANDS)) return true;
        return biome.unwrapKey().map(key -> {
            String path = key.identifier().getPath().toLowerCase(Locale.ROOT);
            return path.contains("desert") || path.contains("dune") || path.contains("badlands")
                    || path.contains("mesa") || path.contains("oasis") || path.contains("sands");
        }).orElse(false);
    }

    /**
     * The reason the rite can't be called, as a key suffix under
     * message.forsaken_bosses.gilded_scarab, or null if it can: biome first ("not_desert"),
     * then the calling spot ("cramped"), open sky ("not_open_sky") and headroom ("cramped"),
     * and only then a nearby Sovereign or rite ("already").
     */
    static @Nullable String problem(ServerLevel level, Player player) {
        BlockPos pos = player.blockPosition();
        // The biome is read at the player's block, not at the call spot six blocks ahead.
        if (!isDesertBiome(level.getBiome(pos))) return "not_desert";
        BlockPos ground = callSpot(level, player);
        if (ground == null) return "cramped";
        // Sky is checked from the block above the ground, where the rite would stand.
        if (!level.canSeeSky(ground.above())) return "not_open_sky";
        if (!DuneRite.roomAbove(level, ground)) return "cramped";
        // A one-block box around the player grown 96 in every direction, vertical included, so a
        // Sovereign or rite within 96 blocks blocks a new call.
        AABB nearby = new AABB(pos).inflate(96.0);
        if (!level.getEntitiesOfClass(DuneSovereignEntity.class, nearby).isEmpty()
                || !level.getEntitiesOfClass(DuneRite.class, nearby).isEmpty()) {
            return "already";
        }
        return null;
    }

    /** The calling spot: 6 blocks ahead along the horizontal look direction, snapped to the ground. */
    static @Nullable BlockPos callSpot(ServerLevel level, Player player) {
        // Dropping the vertical part makes the spot depend only on horizontal facing; a squared
        // length under 1.0e-4 means looking almost straight up or down, so it falls back to +z.
        Vec3 look = player.getLookAngle().multiply(1.0, 0.0, 1.0);
        Vec3 dir = look.lengthSqr() < 1.0e-4 ? new Vec3(0.0, 0.0, 1.0) : look.normalize();
        // A null result from groundBelow, which is handed the search point and 4, is reported by
        // callers as "cramped".
        return DuneSovereignFightGoal.groundBelow(level, player.position().add(dir.scale(6.0)), 4);
    }
}
