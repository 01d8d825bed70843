/*
 * Starts the Bellwether's ritual when the item is used on the top face of the centre block of a
 * circle of bone blocks. The server checks the site in a fixed order: the 3x3 circle of bone
 * blocks, a clear 5x5x4 room above it for the boss, and no Bellwether or ritual within 48 blocks.
 * It reports the first failure by a translatable key, shown on the player's overlay with a faint
 * toll. On success it places a BellwetherRitual centred on top of the circle, which later turns
 * the bone into soul soil and raises the boss, and consumes the knell, except in creative mode.
 */
package dev.talvilor.bellwether;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

/**
 * The Funeral Knell, which summons the Bellwether.
 *
 * <p>Rung on the middle of a 3x3 circle of bone blocks with room above it and no Bellwether or
 * ritual nearby, it starts the ritual there. Every failure is named on the hotbar.
 */
public class FuneralKnellItem extends Item {

    /** Half the circle: offsets -1 to +1 give the 3x3 of bone blocks the ritual turns to soul soil. */
    private static final int CIRCLE = 1;
    /**
     * Half-width of the clear room: offsets -2 to +2 give 5 blocks across, enough for the boss's
     * 3.4-wide body.
     */
    private static final int RADIUS = 2;
    /** Height of the clear room, offsets 1 through 4 above the circle, for the 3.9-tall boss. */
    private static final int HEIGHT = 4;

    public FuneralKnellItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Only the top face of a block works; PASS lets the normal block interaction go ahead.
        if (context.getClickedFace() != Direction.UP) {
            return InteractionResult.PASS;
        }
        Level level = context.getLevel();
        if (!(level instanceof ServerLevel server)) {
            // The client reports success without doing anything, and the server does the real
            // work.
            return InteractionResult.SUCCESS;
        }
        BlockPos centre = context.getClickedPos();
        Player player = context.getPlayer();
        // A null result means every check passed; any other value is the end of the message key,
        // for example "circle" gives message.forsaken_bosses.funeral_knell.circle.
        String problem = checkRite(server, centre);
        if (problem != null) {
            if (player != null) {
                player.sendOverlayMessage(Component.translatable("message.forsaken_bosses.funeral_knell." + problem));
            }
            // A faint, high toll at the block above the one clicked; FAIL leaves the knell in hand.
            server.playSound(null, centre.above(), Bellwether.TOLL.get(), SoundSource.PLAYERS, 0.5F, 1.6F);
            return InteractionResult.FAIL;
        }
        // The ritual stands on the top centre of the clicked block, so the block under its feet is
        // the middle of the circle; clicking (10, 64, -3) places it at (10.5, 65, -2.5).
        BellwetherRitual ritual = new BellwetherRitual(Bellwether.RITUAL.get(), server);
        ritual.setPos(centre.getX() + 0.5, centre.getY() + 1, centre.getZ() + 0.5);
        server.addFreshEntity(ritual);
        if (player != null) {
            player.sendOverlayMessage(Component.translatable("message.forsaken_bosses.funeral_knell.started"));
            // A creative-mode player keeps the knell, and with no player present nothing is
            // consumed either.
            if (!player.getAbilities().instabuild) {
                context.getItemInHand().shrink(1);
            }
        }
        return InteractionResult.SUCCESS_SERVER;
    }

    /** The failure to show the player, or null if the circle is ready for the rite. */
    private static String checkRite(ServerLevel level, BlockPos centre) {
        // All nine blocks of the 3x3 around and under the clicked one must be bone blocks.
        for (BlockPos p : BlockPos.betweenClosed(centre.offset(-CIRCLE, 0, -CIRCLE), centre.offset(CIRCLE, 0, CIRCLE))) {
            if (!level.getBlockState(p).is(Blocks.BONE_BLOCK)) {
                return "circle";
            }
        }
        // The 5x5x4 room above the circle, 100 positions, must have no block with collision;
        // grass, flowers and other blocks with no collision do not count.
        for (BlockPos p : BlockPos.betweenClosed(centre.offset(-RADIUS, 1, -RADIUS), centre.offset(RADIUS, HEIGHT, RADIUS))) {
            if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()) {
                return "space";
            }
        }
        // The single-block box grows by 48 on every side, giving a search cube 97 blocks across.
        AABB nearby = new AABB(centre).inflate(48);
        if (!level.getEntitiesOfClass(BellwetherEntity.class, nearby).isEmpty()
                || !level.getEntitiesOfClass(BellwetherRitual.class, nearby).isEmpty()) {
            return "already";
        }
        return null;
    }
}
