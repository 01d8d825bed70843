/*
 * Handles using the summoning offering on a block. On the server it checks the spot with
 * checkRite. If the spot fails, it shows the failure on the hotbar and plays a quiet, low bait
 * sound. If the spot passes, it spawns a CondorRite centred on top of the clicked block and uses
 * up the bundle. checkRite tests its conditions in a fixed order, so the player only ever sees the
 * first reason that fails.
 */
package dev.talvilor.condor;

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
 * Offering used to summon the Carrion Condor.
 *
 * <p>Used on the top face of a block, high enough, under open sky in daylight, with clear space
 * above and no condor or rite nearby, it starts a summoning rite. Every failure is named on the
 * hotbar.
 */
public class CarrionBundleItem extends Item {

    /** The block above the clicked ground must be at least at this world height. */
    public static final int MIN_HEIGHT = 90;

    /**
     * Half-width of the clearance box: offsets from -4 to +4 give nine blocks across on both x and
     * z.
     */
    private static final int RADIUS = 4;
    /**
     * Height of the clearance box, counted from the block just above the ground: offsets 1 through
     * 6.
     */
    private static final int HEIGHT = 6;

    public CarrionBundleItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Only works on the top face of a block.
        if (context.getClickedFace() != Direction.UP) return InteractionResult.PASS;
        Level level = context.getLevel();
        // The client returns SUCCESS without running checkRite, so validation, sounds and spawning
        // happen only on the server.
        if (!(level instanceof ServerLevel server)) return InteractionResult.SUCCESS;

        BlockPos ground = context.getClickedPos();
        Player player = context.getPlayer();

        // problem is the end of a translation key; for example "low" becomes
        // message.forsaken_bosses.carrion_bundle.low.
        String problem = checkRite(server, ground);
        if (problem != null) {
            if (player != null) {
                player.sendOverlayMessage(Component.translatable("message.forsaken_bosses.carrion_bundle." + problem));
            }
            // A failed use plays the bait sound at 0.6 volume and 0.7 pitch, against 1.0 and 1.0
            // on success. Returning FAIL leaves the held stack untouched.
            server.playSound(null, ground.above(), Condor.BAIT.get(), SoundSource.PLAYERS, 0.6f, 0.7f);
            return InteractionResult.FAIL;
        }

        // The rite sits on top of the clicked block.
        CondorRite rite = new CondorRite(Condor.RITE.get(), server);
        // Adding 0.5 on x and z centres the rite on the block, and y + 1.0 puts it on the block's
        // top surface.
        rite.setPos(ground.getX() + 0.5, ground.getY() + 1.0, ground.getZ() + 0.5);
        // The use context may have no player, so the summoner is set only when there is one.
        if (player != null) rite.setSummoner(player);
        server.addFreshEntity(rite);

        server.playSound(null, ground.above(), Condor.BAIT.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
        if (player != null) {
            player.sendOverlayMessage(Component.translatable("message.forsaken_bosses.carrion_bundle.started"));
            // Creative (instabuild) players keep the bundle; everyone else loses it from a stack
            // that holds at most one.
            if (!player.getAbilities().instabuild) context.getItemInHand().shrink(1);
        }
        return InteractionResult.SUCCESS_SERVER;
    }

    /** The failure to show the player, or null if the spot is valid. */
    static String checkRite(ServerLevel level, BlockPos ground) {
        // Example: clicking a block at y 88 gives 89, which is below 90, so the result is "low". A
        // block at y 89 gives 90 and passes.
        if (ground.getY() + 1 < MIN_HEIGHT) return "low";
        if (!level.canSeeSky(ground.above())) return "no_sky";
        if (!level.isBrightOutside()) return "night";
        // The 9x9x6 space above the ground must have no block with collision.
        for (BlockPos p : BlockPos.betweenClosed(ground.offset(-RADIUS, 1, -RADIUS), ground.offset(RADIUS, HEIGHT, RADIUS))) {
            // Any block with a non-empty collision shape fails the check; blocks with no
            // collision, such as air, pass.
            if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()) return "space";
        }
        // Only one condor or rite within 64 blocks.
        AABB nearby = new AABB(ground).inflate(64);
        if (!level.getEntitiesOfClass(CondorEntity.class, nearby).isEmpty()
            || !level.getEntitiesOfClass(CondorRite.class, nearby).isEmpty()) {
            return "already";
        }
        return null;
    }
}
