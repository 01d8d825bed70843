/*
 * The Weaver's Spinneret as a player uses it, with the numbers of a changed startup config file:
 * a wall beyond its range is a miss, whose line is reeled back to the hand, with the short
 * cooldown and no wear; a wall within range is caught, and the line pulls the player there and
 * lets go once the player reaches it, with the long cooldown and a point of wear.
 */
package dev.talvilor.stiltmother;

import static net.minecraft.world.InteractionHand.MAIN_HAND;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talvilor.Site;
import dev.talvilor.TalviLor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.config.ModConfig;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

class SpinneretTest {

    private static final Launcher game = Site.game();

    @Test
    void spinneretMissesAndPullsWithTheConfigsNumbers(@TempDir Path dir) throws Exception {
        ModConfig config = game.containers().get(TalviLor.MOD_ID).getConfigs().getFirst();
        Path changed = dir.resolve(config.getFileName());
        Files.writeString(changed, """
                [items.weavers_spinneret]
                range = 10.0
                cooldownTicks = 7
                missCooldownTicks = 3
                """);
        try {
            config.getSpec().load(changed);
            // A floor with a barrier wall at x 21.
            Site site = new Site().fill(0, 0, -2, 20, 0, 2, Blocks.STONE).fill(21, 1, -2, 21, 3, 2, Blocks.BARRIER);
            Vec3 wall = Vec3.atCenterOf(site.origin.offset(21, 0, 0)).add(-0.5, 0.5, -0.5);
            // Facing east (+x), 11.5 blocks from the wall: a miss.
            ServerPlayer player = site.player("weaver", 9, 0, -90, 0);
            player.setItemInHand(MAIN_HAND, new ItemStack(Stiltmother.SPINNERET.get()));
            ItemStack spinneret = player.getMainHandItem();
            Vec3 eye = player.getEyePosition();
            assertEquals(InteractionResult.SUCCESS_SERVER, site.use(player));
            List<SilkLine> lines = site.all(SilkLine.class);
            assertEquals(1, lines.size());
            SilkLine missed = lines.getFirst();
            assertFalse(missed.anchored());
            assertNear(eye.add(10, 0, 0), missed.position());
            assertEquals(0, spinneret.getDamageValue());
            // The miss's cooldown is 3 ticks; the line, reeled back, is let go within a block of the hand.
            site.tick(2);
            assertEquals(InteractionResult.PASS, site.use(player));
            site.tick(1);
            assertFalse(player.getCooldowns().isOnCooldown(spinneret));
            site.tick(15);
            assertTrue(missed.isRemoved());
            assertTrue(missed.position().distanceTo(eye.add(0, -0.45, 0)) < 1.0, missed.position().toString());

            // 2.5 blocks off: a catch, which pulls the player to the wall, ends the fall and wears the spinneret.
            player.teleportTo(wall.x - 2.5, wall.y + 1, wall.z + 0.5);
            player.fallDistance = 4.0;
            eye = player.getEyePosition();
            Vec3 motion = player.getDeltaMovement();
            assertEquals(InteractionResult.SUCCESS_SERVER, site.use(player));
            SilkLine anchored = site.all(SilkLine.class).getFirst();
            assertTrue(anchored.anchored());
            assertNear(new Vec3(wall.x, eye.y, wall.z + 0.5), anchored.position());
            assertNear(motion.scale(0.3).add(0.7 + 0.07 * 2.5, 0.25, 0), player.getDeltaMovement());
            assertEquals(0.0, player.fallDistance);
            assertEquals(1, spinneret.getDamageValue());
            // At the wall by the line's fourth tick, the player lets it go; the cooldown is 7 ticks.
            site.tick(4);
            assertTrue(player.getX() > wall.x - 1);
            assertTrue(anchored.isRemoved());
            site.tick(2);
            assertTrue(player.getCooldowns().isOnCooldown(spinneret));
            site.tick(1);
            assertFalse(player.getCooldowns().isOnCooldown(spinneret));
            site.clear();
        } finally {
            // An absent file is written with the defaults and read back, so the game has them again.
            config.getSpec().load(dir.resolve("defaults.toml"));
        }
    }

    private static void assertNear(Vec3 expected, Vec3 actual) {
        assertTrue(expected.distanceTo(actual) < 1e-6, actual + ", expected " + expected);
    }
}
