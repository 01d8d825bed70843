/*
 * Starts the Stiltmother ritual when the item is used on the top face of a block. The server
 * checks the site in a fixed order: open sky, night, a clear 7x7x6 volume above the block, and no
 * Stiltmother or ritual within 48 blocks. It reports the first failure by a translatable key,
 * shown on the player's overlay with a failure sound. On success it spawns the ritual entity
 * centred on top of the block and consumes one lure, except in creative mode.
 */
package dev.talvilor.stiltmother;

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
import net.minecraft.world.phys.AABB;

/**
 * Only clicks on the top face proceed, and all placement logic runs on the server.
 */
public class BroodLureItem extends Item {

    /** Half the ritual platform: a 7x7 footprint. */
    private static final int RADIUS = 3;
    /** Clear air required above the platform. */
    private static final int HEIGHT = 6;

    public BroodLureItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // PASS on any other face lets the normal block interaction go ahead.
        if (context.getClickedFace() != Direction.UP) {
            return InteractionResult.PASS;
        }
        Level level = context.getLevel();
        if (!(level instanceof ServerLevel server)) {
            // The client reports success without doing anything, and the server does the real
            // work.
            return InteractionResult.SUCCESS;
        }
        BlockPos ground = context.getClickedPos();
        Player player = context.getPlayer();
        // A null result means every check passed, and any other value is the suffix of the message
        // key.
        String problem = checkRite(server, ground);
        if (problem != null) {
            if (player != null) {
                player.sendOverlayMessage(Component.translatable("message.forsaken_bosses.lure." + problem));
            }
            // The sound plays even with no player, at the block above the one clicked.
            server.playSound(null, ground.above(), Stiltmother.WEB_HIT.get(), SoundSource.PLAYERS, 0.6F, 1.4F);
            return InteractionResult.FAIL;
        }
        // The ritual's position is the top centre of the clicked block; for example, clicking (10,
        // 64, −3) places it at (10.5, 65, −2.5).
        StiltmotherRitual ritual = new StiltmotherRitual(Stiltmother.RITUAL.get(), server);
        ritual.setPos(ground.getX() + 0.5, ground.getY() + 1, ground.getZ() + 0.5);
        server.addFreshEntity(ritual);
        if (player != null) {
            player.sendOverlayMessage(Component.translatable("message.forsaken_bosses.lure.started"));
            // A creative-mode player keeps the item, and with no player present nothing is
            // consumed either.
            if (!player.getAbilities().instabuild) {
                context.getItemInHand().shrink(1);
            }
        }
        return InteractionResult.SUCCESS_SERVER;
    }

    /** Returns a translatable message key describing why the rite can't start here, or null when the site is good. */
    private static String checkRite(ServerLevel level, BlockPos ground) {
        // Only the block directly above the clicked one has to see the sky.
        if (!level.canSeeSky(ground.above())) {
            return "no_sky";
        }
        if (!level.isDarkOutside()) {                 // the hunt is nocturnal
            return "daytime";
        }
        // The scan covers x and z offsets from −3 to 3 and heights 1 to 6 above the ground, which
        // is 7×7×6 = 294 positions. The first one that is not clear ends the check.
        for (BlockPos p : BlockPos.betweenClosed(ground.offset(-RADIUS, 1, -RADIUS), ground.offset(RADIUS, HEIGHT, RADIUS))) {
            // The test uses the collision shape, so grass, flowers and other blocks with no
            // collision don't block the rite.
            if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()) {
                return "space";
            }
        }
        // The single-block box grows by 48 on every side, giving a search cube 97 blocks across.
        AABB nearby = new AABB(ground).inflate(48);
        if (!level.getEntitiesOfClass(StiltmotherEntity.class, nearby).isEmpty()
                || !level.getEntitiesOfClass(StiltmotherRitual.class, nearby).isEmpty()) {
            return "already";
        }
        return null;
    }
}
