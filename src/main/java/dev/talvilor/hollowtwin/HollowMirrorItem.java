/*
 * Summons a mirror echo beside the player and puts the item on cooldown. On the server, use first
 * shatters this player's earlier echoes within 64 blocks, then calls summon. summon places the
 * echo, turns on it the mobs that were targeting the player, and plays the effects. A failed spawn
 * returns FAIL with no cooldown.
 */
package dev.talvilor.hollowtwin;

import dev.talvilor.TalviLorConfig;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

// Summons a pale echo of the player that draws the attention of nearby hostiles.
public class HollowMirrorItem extends Item {
    static final int COOLDOWN = 1200;
    private static final double TAUNT_RADIUS = 16.0;

    public HollowMirrorItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level instanceof ServerLevel server) {
            // Any previous echo of this player nearby is shattered first.
            for (MirrorEcho old : server.getEntitiesOfClass(MirrorEcho.class,
                    player.getBoundingBox().inflate(64.0), echo -> player.getUUID().equals(echo.skinOwner()))) {
                old.shatterAway(server);
            }
            MirrorEcho echo = summon(server, player);
            // The earlier echoes are already gone at this point even if the new one fails.
            if (echo == null) {
                return InteractionResult.FAIL;
            }
            // The cooldown length is read from config each time the item is used.
            player.getCooldowns().addCooldown(stack, TalviLorConfig.MIRROR_COOLDOWN.getAsInt());
            return InteractionResult.SUCCESS_SERVER;
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Returns null when the entity type cannot create an echo; otherwise the echo has been added
     * to the world.
     */
    public static MirrorEcho summon(ServerLevel server, Player player) {
        MirrorEcho echo = HollowTwin.MIRROR_ECHO.get().create(server, EntitySpawnReason.MOB_SUMMONED);
        if (echo == null) {
            return null;
        }
        // Yaw plus 90 degrees at zero pitch gives the player's side direction, scaled to 1.2
        // blocks.
        Vec3 side = Vec3.directionFromRotation(0.0F, player.getYRot() + 90.0F).scale(1.2);
        echo.snapTo(player.getX() + side.x, player.getY(), player.getZ() + side.z, player.getYRot(), 0.0F);
        // Body and head are set to the player's yaw as well, so the echo does not visibly turn on
        // its first tick.
        echo.yBodyRot = player.getYRot();
        echo.yHeadRot = player.getYRot();
        echo.setOwner(player);
        server.addFreshEntity(echo);
        // Mobs targeting the player within range are taunted onto the echo.
        for (Mob mob : server.getEntitiesOfClass(Mob.class,
                player.getBoundingBox().inflate(TAUNT_RADIUS), nearby -> nearby.getTarget() == player)) {
            echo.taunt(mob);
        }
        // 18 shard particles burst around the echo's middle, spread 0.3 sideways and 0.6 up and
        // down.
        server.sendParticles(HollowTwin.MIRROR_SHARD.get(), echo.getX(), echo.getY() + 1.0, echo.getZ(),
                18, 0.3, 0.6, 0.3, 0.1);
        server.playSound(null, echo.getX(), echo.getY(), echo.getZ(),
                HollowTwin.AWAKEN.get(), SoundSource.PLAYERS, 1.0F, 1.6F);
        return echo;
    }
}
