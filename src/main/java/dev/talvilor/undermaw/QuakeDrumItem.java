/*
 * Item that summons a QuakeRite when held for USE_TICKS. use runs the problem checks on the server
 * and refuses with an overlay message and a quiet drum note, or else starts the hold. onUseTick
 * beats once a second and throws up dust. finishUsingItem runs every check again, since the player
 * may have moved or turned during the hold, then places the rite on the found ground, sets a
 * cooldown and uses up one drum outside creative. problem, groundAhead, naturalFloor and spot all
 * work from the same point AHEAD blocks along the player's horizontal look.
 */
package dev.talvilor.undermaw;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The Quake Drum — played under open sky, it starts a {@link QuakeRite} on natural
 * ground ahead of the player, provided there is room above it and no Undermaw or rite
 * is already nearby.
 */
public class QuakeDrumItem extends Item {

    private static final int USE_TICKS = 60; // three seconds

    /** Distance ahead the rite rises, and the ground it needs there. */
    static final double AHEAD = 8;
    /** Chebyshev radius of the natural floor required under the rite. */
    static final int FLOOR_RADIUS = 3;
    /** Chebyshev radius of air required around the rise point. */
    static final int ROOM_RADIUS = 3;
    /**
     * Number of blocks above the ground, in every column of the room square, that must have no
     * collision shape.
     */
    static final int ROOM_HEIGHT = 10;

    public QuakeDrumItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (level instanceof ServerLevel server) {
            // Only the server runs the checks, because they need a ServerLevel; the client goes on
            // to start the hold either way.
            String problem = problem(server, player);
            if (problem != null) {
                // Tell the player why the drum won't play, with a short muted beat
                player.sendOverlayMessage(Component.translatable("message.forsaken_bosses.quake_drum." + problem));
                server.playSound(null, player.getX(), player.getY(), player.getZ(),
                        Undermaw.DRUM.get(), SoundSource.PLAYERS, 0.5f, 1.6f);
                return InteractionResult.FAIL;
            }
        }
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    @Override
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remainingDuration) {
        // remainingDuration counts down from USE_TICKS, so elapsed counts up; beats fall on
        // multiples of 20, with pitch 0.6 at 0, 0.7 at 20 and 0.8 at 40.
        int elapsed = USE_TICKS - remainingDuration;
        if (level instanceof ServerLevel server && elapsed % 20 == 0) {
            // One beat a second, rising in pitch as it goes
            server.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    Undermaw.DRUM.get(), SoundSource.PLAYERS, 2.5f, 0.6f + elapsed / 200f);
            // Dust uses the block under the player's feet and is skipped when that block is air.
            BlockState ground = server.getBlockState(entity.blockPosition().below());
            if (!ground.isAir()) {
                server.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                        entity.getX(), entity.getY() + 0.1, entity.getZ(),
                        20, 1.2, 0.05, 1.2, 0.1);
            }
        }
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        if (level instanceof ServerLevel server && entity instanceof Player player) {
            String problem = problem(server, player);
            // spot repeats the lookup that problem already made; if it still comes back null, the
            // player is shown the "cramped" message.
            BlockPos spot = spot(server, player);
            if (problem != null || spot == null) {
                // Nothing is consumed when the rite can't start
                player.sendOverlayMessage(Component.translatable(
                        "message.forsaken_bosses.quake_drum." + (problem != null ? problem : "cramped")));
                return stack;
            }
            QuakeRite rite = new QuakeRite(Undermaw.RITE.get(), server);
            // Centres the rite on the block column and stands it on the top face of the ground
            // block.
            rite.setPos(spot.getX() + 0.5, spot.getY() + 1, spot.getZ() + 0.5);
            rite.setup(player);
            server.addFreshEntity(rite);
            player.sendOverlayMessage(Component.translatable("message.forsaken_bosses.quake_drum.started"));
            // The 100-tick cooldown is applied only after a rite has actually started.
            player.getCooldowns().addCooldown(stack, 100);
            if (!player.getAbilities().instabuild) {
                stack.shrink(1);
            }
        }
        return stack;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return USE_TICKS;
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.TOOT_HORN;
    }

    /** Why the drum can't start here, or null when everything's fine. */
    static @Nullable String problem(ServerLevel level, Player player) {
        // Sky access is tested at the block above the player's feet, not at the rite's spot.
        if (!level.canSeeSky(player.blockPosition().above())) {
            return "no_sky";
        }
        BlockPos ground = groundAhead(level, player);
        if (ground == null || !naturalFloor(level, ground)) {
            return "ground";
        }
        if (spot(level, player) == null) {
            return "cramped";
        }
        // Only one Undermaw or rite within range
        AABB nearby = new AABB(ground).inflate(128);
        // new AABB(ground) is one block, so inflate(128) gives a box 257 blocks wide around the
        // ground; a single Undermaw or rite inside it blocks the summon.
        if (!level.getEntitiesOfClass(UndermawEntity.class, nearby).isEmpty()
                || !level.getEntitiesOfClass(QuakeRite.class, nearby).isEmpty()) {
            return "already";
        }
        return null;
    }

    /** The solid block with open space above it ahead of the player, scanning down
     *  from a few blocks above for uneven terrain. */
    static @Nullable BlockPos groundAhead(ServerLevel level, Player player) {
        Vec3 look = player.getLookAngle().multiply(1, 0, 1);
        // Flattens the look vector to the horizontal; when the player looks almost straight up or
        // down it is near zero, so +Z is used instead.
        Vec3 dir = look.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : look.normalize();
        Vec3 at = player.position().add(dir.scale(AHEAD));
        BlockPos.MutableBlockPos p = BlockPos.containing(at.x, at.y + 4, at.z).mutable();
        // Checks nine heights from 4 above to 4 below the target point and returns the highest one
        // where the block is solid and the block above is not, as UndermawEntity.solid judges;
        // returns null if none of them match.
        for (int i = 0; i <= 8; i++) {
            if (UndermawEntity.solid(level, p) && !UndermawEntity.solid(level, p.above())) {
                return p.immutable();
            }
            p.move(0, -1, 0);
        }
        return null;
    }

    /** Every column around the ground must have quake ground at or just below the top,
     *  and nothing undiggable in the four blocks beneath. */
    static boolean naturalFloor(ServerLevel level, BlockPos ground) {
        // Covers a 7 by 7 square of columns centred on the ground block.
        for (int x = -FLOOR_RADIUS; x <= FLOOR_RADIUS; x++) {
            for (int z = -FLOOR_RADIUS; z <= FLOOR_RADIUS; z++) {
                BlockPos p = ground.offset(x, 0, z);
                BlockState top = level.getBlockState(p);
                // A column passes if either its block at ground height or the block just under it
                // is in QUAKE_GROUND.
                if (!top.is(Undermaw.QUAKE_GROUND)
                        && !level.getBlockState(p.below()).is(Undermaw.QUAKE_GROUND)) {
                    return false;
                }
                // Checks the four blocks under the ground-height block, even when the QUAKE_GROUND
                // match was one block lower.
                for (int d = 1; d <= 4; d++) {
                    if (level.getBlockState(p.below(d)).is(Undermaw.UNDIGGABLE)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /** The ground ahead, or null when anything with collision occupies the space
     *  above it. */
    static @Nullable BlockPos spot(ServerLevel level, Player player) {
        BlockPos ground = groundAhead(level, player);
        if (ground == null) {
            return null;
        }
        // Checks a 7 by 7 by 10 box above the ground (490 blocks); air and any other block with an
        // empty collision shape pass.
        for (int x = -ROOM_RADIUS; x <= ROOM_RADIUS; x++) {
            for (int z = -ROOM_RADIUS; z <= ROOM_RADIUS; z++) {
                for (int y = 1; y <= ROOM_HEIGHT; y++) {
                    BlockPos p = ground.offset(x, y, z);
                    if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()) {
                        return null;
                    }
                }
            }
        }
        return ground;
    }
}
