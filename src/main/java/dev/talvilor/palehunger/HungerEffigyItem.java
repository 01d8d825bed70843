/*
 * An item that is held for USE_TICKS and, when the hold finishes on the server, spawns a
 * HungerRite on the ground in front of the player. use checks the conditions first and refuses
 * with a message key and a high-pitched sound. finishUsingItem checks them again before planting.
 * problem picks the refusal reason in a fixed order, and plantSpot, which problem also calls,
 * finds the spot through HungerRite.groundBelow. On the client, use always starts the hold, and
 * only the server decides the outcome.
 */
package dev.talvilor.palehunger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * An effigy that, held up at night in a forest, plants a rite summoning the Pale Hunger.
 */
public class HungerEffigyItem extends Item {

    /**
     * Returned by getUseDuration, so a hold lasts two seconds at twenty ticks per second.
     */
    private static final int USE_TICKS = 40;

    public HungerEffigyItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (level instanceof ServerLevel server) {
            String problem = problem(server, player);
            if (problem != null) {
                // The returned reason doubles as the last part of the translation key, so
                // not_night selects the not_night message.
                player.sendOverlayMessage(Component.translatable("message.forsaken_bosses.hunger_effigy." + problem));
                server.playSound(null, player.getX(), player.getY(), player.getZ(),
                        PaleHunger.EFFIGY.get(), SoundSource.PLAYERS, 0.5F, 1.6F);
                return InteractionResult.FAIL;
            }
            // The success sound is louder and lower (volume 1.5, pitch 0.7) than the refusal sound
            // (volume 0.5, pitch 1.6).
            server.playSound(null, player.getX(), player.getY(), player.getZ(),
                    PaleHunger.EFFIGY.get(), SoundSource.PLAYERS, 1.5F, 0.7F);
        }
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    @Override
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remaining) {
        // remaining counts down from USE_TICKS, so an ash burst above the head fires on every
        // fifth tick of the hold.
        if (level instanceof ServerLevel server && remaining % 5 == 0) {
            server.sendParticles(ParticleTypes.WHITE_ASH, entity.getX(), entity.getY() + 1.8, entity.getZ(),
                    8, 0.5, 0.4, 0.5, 0.01);
        }
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        if (level instanceof ServerLevel server && entity instanceof Player player) {
            // Conditions may have changed during the hold.
            String problem = problem(server, player);
            // problem already calls plantSpot, but the position itself is needed here; a null spot
            // with no problem still reports cramped.
            BlockPos ground = plantSpot(server, player);
            if (problem != null || ground == null) {
                player.sendOverlayMessage(Component.translatable("message.forsaken_bosses.hunger_effigy."
                        + (problem != null ? problem : "cramped")));
                return stack;
            }

            HungerRite rite = new HungerRite(PaleHunger.RITE.get(), server);
            // The rite stands centred on the top face of the ground block.
            rite.setPos(ground.getX() + 0.5, ground.getY() + 1.0, ground.getZ() + 0.5);
            rite.setup(player);
            server.addFreshEntity(rite);
            server.playSound(null, rite.getX(), rite.getY(), rite.getZ(),
                    PaleHunger.EFFIGY.get(), SoundSource.PLAYERS, 1.5F, 0.5F);
            player.sendOverlayMessage(Component.translatable("message.forsaken_bosses.hunger_effigy.started"));
            // The 100-tick cooldown is set only after a rite has been planted, so a refusal leaves
            // the item usable at once.
            player.getCooldowns().addCooldown(stack, 100);
            // Players with instabuild, such as creative ones, keep the effigy.
            if (!player.getAbilities().instabuild) {
                stack.shrink(1);
            }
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
     * Why the effigy refuses, or null when it takes.
     */
    @Nullable
    static String problem(ServerLevel level, Player player) {
        // Checks run in a fixed order: night first, then the biome at the player's feet, then the
        // plant spot, then an entity scan. The first failure is the reason returned.
        BlockPos pos = player.blockPosition();
        if (!level.isDarkOutside()) {
            return "not_night";
        }
        Holder<Biome> biome = level.getBiome(pos);
        if (!biome.is(BiomeTags.IS_FOREST) && !biome.is(BiomeTags.IS_TAIGA)) {
            return "not_forest";
        }
        if (plantSpot(level, player) == null) {
            return "cramped";
        }
        // A one-block box grown by 96 spans 193 blocks a side; any Pale Hunger or rite found in it
        // blocks a new summoning, so rites never overlap in that area.
        AABB nearby = new AABB(pos).inflate(96.0);
        if (!level.getEntitiesOfClass(PaleHungerEntity.class, nearby).isEmpty()
                || !level.getEntitiesOfClass(HungerRite.class, nearby).isEmpty()) {
            return "already";
        }
        return null;
    }

    /** Ground about two blocks out where the player looks -- where the rite will play out -- or null. */
    @Nullable
    static BlockPos plantSpot(ServerLevel level, Player player) {
        // Zeroing y drops the pitch, so looking down still plants ahead; a near-vertical look
        // leaves almost no length, and the fixed +Z direction is used instead.
        Vec3 look = player.getLookAngle().multiply(1, 0, 1);
        Vec3 dir = look.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : look.normalize();
        // Ground is sought from three blocks above to three below the point two blocks out.
        return HungerRite.groundBelow(level, player.position().add(dir.scale(2.0)), 3);
    }
}
