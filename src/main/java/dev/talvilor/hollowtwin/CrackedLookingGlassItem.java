/*
 * Starts the mirror rite when used on water. use ray-casts to a water source block, and on the
 * server checkRite tests the pool, sky, time, space and nearby entities in a fixed order. It then
 * either reports the first failure as an overlay message or spawns a MirrorRite above the pool.
 * The client only gets a success result and leaves the work to the server.
 */
package dev.talvilor.hollowtwin;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

// Used on a still pool of water under open sky by day, it starts the mirror rite there.
public class CrackedLookingGlassItem extends Item {
    /**
     * The free space checked above the water is 5 by 5 (from -2 to +2) and 3 blocks high (from +1
     * to +3).
     */
    private static final int RADIUS = 2;
    private static final int HEIGHT = 3;

    public CrackedLookingGlassItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The ray stops only at source fluid, so looking at flowing water does not count as a hit
        // on water.
        BlockHitResult hit = getPlayerPOVHitResult(level, player, ClipContext.Fluid.SOURCE_ONLY);
        if (hit.getType() != HitResult.Type.BLOCK || !level.getBlockState(hit.getBlockPos()).is(Blocks.WATER)) {
            // PASS lets the use fall through to normal item handling when not aimed at water.
            return InteractionResult.PASS;
        }
        if (level instanceof ServerLevel server) {
            BlockPos water = hit.getBlockPos();
            String problem = checkRite(server, water);
            if (problem != null) {
                // The key returned by checkRite becomes the message key suffix, for example
                // looking_glass.night.
                player.sendOverlayMessage(Component.translatable("message.forsaken_bosses.looking_glass." + problem));
                server.playSound(null, water.above(), HollowTwin.REFLECT.get(), SoundSource.PLAYERS, 0.6F, 0.6F);
                // On failure nothing is consumed and no rite is spawned.
                return InteractionResult.FAIL;
            }
            MirrorRite rite = new MirrorRite(HollowTwin.RITE.get(), server);
            // The rite is centred on the block and sits 0.9 above its base, just on the water
            // surface.
            rite.setPos(water.getX() + 0.5, water.getY() + 0.9, water.getZ() + 0.5);
            rite.setSummoner(player);
            server.addFreshEntity(rite);
            player.sendOverlayMessage(Component.translatable("message.forsaken_bosses.looking_glass.started"));
            server.playSound(null, water.above(), HollowTwin.SHATTER.get(), SoundSource.PLAYERS, 1.0F, 1.4F);
            ItemStack stack = player.getItemInHand(hand);
            // In creative mode the item is kept; otherwise one is used up.
            if (!player.getAbilities().instabuild) {
                stack.shrink(1);
            }
            return InteractionResult.SUCCESS_SERVER;
        }
        // On the client the result is SUCCESS without any checks; the server makes the real
        // decision.
        return InteractionResult.SUCCESS;
    }

    // Returns the message key of the first unmet rite condition, or null when all of them hold:
    // a 3x3 source pool, open sky, daytime, free space above, and no twin or rite nearby.
    static String checkRite(ServerLevel level, BlockPos water) {
        // Every block in the 3 by 3 square at the water's height must be a water source, or "pool"
        // is returned.
        for (BlockPos pos : BlockPos.betweenClosed(water.offset(-1, 0, -1), water.offset(1, 0, 1))) {
            if (!level.getBlockState(pos).is(Blocks.WATER) || !level.getFluidState(pos).isSource()) {
                return "pool";
            }
        }
        // The checks run in order and stop at the first failure, so a pool that is both covered
        // and used at night reports "no_sky".
        if (!level.canSeeSky(water.above())) {
            return "no_sky";
        }
        if (!level.isBrightOutside()) {
            return "night";
        }
        for (BlockPos pos : BlockPos.betweenClosed(water.offset(-RADIUS, 1, -RADIUS), water.offset(RADIUS, HEIGHT, RADIUS))) {
            // Any block with a collision shape counts, so grass or flowers, which have none, do
            // not block the rite.
            if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) {
                return "space";
            }
        }
        // The search box reaches 48 blocks from the water block on every side, so it is 97 blocks
        // across.
        AABB nearby = new AABB(water).inflate(48.0);
        if (!level.getEntitiesOfClass(HollowTwinEntity.class, nearby).isEmpty()
                || !level.getEntitiesOfClass(MirrorRite.class, nearby).isEmpty()) {
            return "already";
        }
        return null;
    }
}
