/*
 * The Brood Lure as a player uses it: on the ground at night, under open sky with a clear 7x7x6
 * space, it starts the brood rite, which plays out for 80 ticks and raises the Stiltmother facing
 * the summoner. Then the places it refuses, each told to the player, with nothing started. The
 * lure reads the clock, which every test moves on in the shared overworld, so these tests stand in
 * levels of their own, whose clocks they run to day or night.
 */
package dev.talvilor.stiltmother;

import static net.minecraft.world.InteractionHand.MAIN_HAND;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import dev.talvilor.Site;

class SummonTest {

    private static final int FLOOR = 64;

    @Test
    void lureRaisesTheStiltmother() {
        Site ground = ground(true);
        // The summoner stands 10 blocks south (+z) of the site.
        ServerPlayer player = ground.player("summoner", 0, 10, 180, 0);
        player.setItemInHand(MAIN_HAND, new ItemStack(Stiltmother.BROOD_LURE.get()));

        assertEquals(InteractionResult.SUCCESS_SERVER, ground.useOn(player, 0, 0, 0));
        assertEquals("message.forsaken_bosses.lure.started", Site.told(player));
        assertTrue(player.getMainHandItem().isEmpty());
        List<StiltmotherRitual> rites = ground.all(StiltmotherRitual.class);
        assertEquals(1, rites.size());
        assertEquals(new Vec3(0.5, FLOOR + 1, 0.5), rites.getFirst().position());

        // The boss rises on the rite's 81st tick (t 80).
        ground.tick(80);
        assertTrue(ground.all(StiltmotherEntity.class).isEmpty());
        ground.tick(1);
        assertTrue(rites.getFirst().isRemoved());
        List<StiltmotherEntity> bosses = ground.all(StiltmotherEntity.class);
        assertEquals(1, bosses.size());
        StiltmotherEntity boss = bosses.getFirst();
        assertEquals(new Vec3(0.5, FLOOR + 1, 0.5), boss.position());
        // Facing the summoner (south is yaw 0), with the configured health.
        assertEquals(0.0f, boss.getYRot(), 0.01f);
        assertEquals(450.0f, boss.getHealth());
    }

    /** By day, under a roof, with a block in the space, with a rite near: each told, nothing started, the lure kept. */
    @Test
    void lureRefusals() {
        Site day = ground(false);
        assertRefused(day, new BlockPos(0, FLOOR, 0), "daytime");

        Site night = ground(true);
        // A roof above the 6-high space hides the sky.
        night.level.setBlockAndUpdate(new BlockPos(10, FLOOR + 10, 10), Blocks.STONE.defaultBlockState());
        assertRefused(night, new BlockPos(10, FLOOR, 10), "no_sky");
        // A block at the space's top corner, off the column above the clicked block.
        night.level.setBlockAndUpdate(new BlockPos(-7, FLOOR + 6, -7), Blocks.STONE.defaultBlockState());
        assertRefused(night, new BlockPos(-10, FLOOR, -10), "space");
        // A first rite started, the second one 20 blocks off is refused.
        ServerPlayer first = night.player("first", 0, -18, 0, 0);
        first.setItemInHand(MAIN_HAND, new ItemStack(Stiltmother.BROOD_LURE.get()));
        assertEquals(InteractionResult.SUCCESS_SERVER, night.useOn(first, 0, 0, -10));
        List<StiltmotherRitual> before = night.all(StiltmotherRitual.class);
        assertRefused(night, new BlockPos(0, FLOOR, 10), "already");
        assertEquals(before, night.all(StiltmotherRitual.class));
    }

    private static void assertRefused(Site at, BlockPos ground, String problem) {
        int rites = at.all(StiltmotherRitual.class).size();
        ServerPlayer player = at.player("summoner", ground.getX(), ground.getZ() + 5, 180, 0);
        player.setItemInHand(MAIN_HAND, new ItemStack(Stiltmother.BROOD_LURE.get()));
        assertEquals(InteractionResult.FAIL, at.useOn(player, ground.getX(), 0, ground.getZ()), problem);
        assertEquals("message.forsaken_bosses.lure." + problem, Site.told(player));
        assertEquals(1, player.getMainHandItem().getCount());
        assertEquals(rites, at.all(StiltmotherRitual.class).size());
        assertTrue(at.all(StiltmotherEntity.class).isEmpty());
    }

    /** A level of its own, by day or at night, with a 41x41 stone floor at y FLOOR around (0, 0). */
    private static Site ground(boolean night) {
        Site ground = Site.own(FLOOR);
        // Night is day time 13000 to 23000; the clock moves a tick at a time.
        if (night) ground.tick(13000);
        return ground.fill(-20, 0, -20, 20, 0, 20, Blocks.STONE);
    }
}
