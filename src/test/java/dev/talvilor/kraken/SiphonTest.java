/*
 * The Kraken Siphon as a player holds it, with the startup config's numbers: on land its jet
 * shoves and hurts a monster, spares a player, puts out fires and campfires and pushes its user
 * back (or up, aimed down at the ground), wearing one point every five ticks; in the water it jets
 * its user along the look and leaves ink that blinds and slows monsters, wearing one point every
 * ten. (Quenching lava is the item_siphon_lava GameTest.)
 */
package dev.talvilor.kraken;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talvilor.TalviLor;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Husk;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.neoforged.fml.config.ModConfig;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dev.talvilor.Site;

import standin.Launcher;

class SiphonTest {

    private static final Launcher game = Site.game();

    /** Dry stone with its top at the surface's height, so players stand at y 63. */
    private static Site land() {
        return Sea.of(10, 3).fill(-10, 60, -10, 10, Sea.SURFACE, 10, Blocks.STONE);
    }

    /**
     * With a config file giving the jet 4 blocks and 3 damage to monsters: a monster in reach is
     * shoved and hurt, one beyond it is not, a player is shoved but not hurt; the user recoils.
     */
    @Test
    void jetShovesAndHurtsMonstersButSparesPlayers(@TempDir Path dir) throws Exception {
        ModConfig config = game.containers().get(TalviLor.MOD_ID).getConfigs().getFirst();
        Path changed = dir.resolve(config.getFileName());
        Files.writeString(changed, "[items.kraken_siphon]\njetRange = 4.0\nmonsterDamage = 3.0\n");
        try {
            config.getSpec().load(changed);
            // A wall keeps the near husk from being shoved out of the short jet.
            Site sea = land().fill(4, 63, -1, 4, 65, 1, Blocks.STONE);
            ServerPlayer user = siphoner(sea, 0.5, 63, -90, 0);
            Husk near = husk(sea, 3.5, 63);
            near.setNoAi(false); // a mob without AI is not moved, so this one has it to be shoved
            ServerPlayer friend = sea.player("friend", -2.5, 63, 0.5, 0, 0);
            assertEquals(InteractionResult.CONSUME, sea.use(user));
            sea.tick(6);
            assertEquals(17f, near.getHealth());
            assertTrue(near.getX() > 3.5, "shoved to " + near.getX());
            assertTrue(user.getX() < 0.5, "no recoil: " + user.getX());
            sea.tick(4);
            assertEquals(2, user.getMainHandItem().getDamageValue());
            near.discard();
            sea.fill(4, 63, -1, 4, 65, 1, Blocks.AIR);
            Husk far = husk(sea, 6.5, 63);
            sea.tick(12);
            assertEquals(20f, far.getHealth());

            user.snapTo(user.getX(), user.getY(), user.getZ(), 90, 0);
            sea.tick(12);
            assertEquals(20f, friend.getHealth());
            assertTrue(friend.getX() < -2.5, "shoved to " + friend.getX());
        } finally {
            // An absent file is written with the defaults and read back, so the game has them again.
            config.getSpec().load(dir.resolve("defaults.toml"));
        }
    }

    /** Fire before the wall it strikes goes out, a struck campfire and a burning user too; aimed down it lifts. */
    @Test
    void jetPutsOutFiresAndLifts() {
        Site sea = land().fill(5, 63, 0, 5, 64, 0, Blocks.STONE).fill(4, 63, 0, 4, 63, 0, Blocks.FIRE)
                .fill(-4, 63, 0, -4, 63, 0, Blocks.CAMPFIRE);
        // Aimed 12 degrees down, the jet strikes the wall's lower block, behind the fire.
        ServerPlayer user = siphoner(sea, 0.5, 63, -90, 12);
        user.setRemainingFireTicks(100);
        sea.use(user);
        sea.tick(4);
        assertTrue(sea.level.getBlockState(new BlockPos(4, 63, 0)).isAir());
        assertFalse(user.isOnFire());
        user.snapTo(user.getX(), user.getY(), user.getZ(), 90, 20);
        sea.tick(4);
        assertFalse(sea.level.getBlockState(new BlockPos(-4, 63, 0)).getValue(CampfireBlock.LIT));

        // Aimed straight down at the ground the jet lifts its user, no faster than 0.32 a tick.
        user.snapTo(user.getX(), user.getY(), user.getZ(), 0, 90);
        double lift = 0;
        for (int t = 0; t < 10; t++) {
            sea.tick(1);
            lift = Math.max(lift, user.getDeltaMovement().y);
        }
        assertTrue(user.getY() > 64 && lift <= 0.32, "rose to " + user.getY() + " at " + lift);
    }

    /** In the water it jets its user along the look; its ink blinds and slows a monster, not its user. */
    @Test
    void swimmingJetsAndLeavesInk() {
        Site sea = Sea.of(16, 14);
        ServerPlayer user = siphoner(sea, -14.5, 55, -90, 0);
        sea.use(user);
        sea.tick(12);
        assertTrue(user.getX() > -9.5, "jetted to " + user.getX());
        InkCloud cloud = sea.all(InkCloud.class).getFirst();
        Husk husk = husk(sea, cloud.getX(), cloud.getY() - 1);
        sea.tick(8);
        assertTrue(husk.hasEffect(MobEffects.BLINDNESS) && husk.hasEffect(MobEffects.SLOWNESS));
        assertFalse(user.hasEffect(MobEffects.BLINDNESS));
        assertEquals(2, user.getMainHandItem().getDamageValue());
    }

    /** A survival player holding a siphon, feet at the point, looking the way given. */
    private static ServerPlayer siphoner(Site sea, double x, double y, float yaw, float pitch) {
        ServerPlayer player = sea.player("siphoner", x, y, 0.5, yaw, pitch);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Kraken.KRAKEN_SIPHON.get()));
        return player;
    }

    /** A still husk without armour, feet at the point. */
    private static Husk husk(Site sea, double x, double y) {
        Husk husk = sea.still(EntityTypes.HUSK, x, y, 0.5);
        husk.getAttribute(Attributes.ARMOR).setBaseValue(0);
        return husk;
    }
}
