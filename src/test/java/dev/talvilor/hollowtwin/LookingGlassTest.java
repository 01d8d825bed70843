/*
 * The Cracked Looking Glass as a player uses it: aimed at the middle of a still pool under open sky
 * by day, it starts the Mirror Rite over the water, and the rite turns the pool to glass and raises
 * the Hollow Twin on it, set on its summoner. Then the places the glass refuses, each told to the
 * player, with nothing started. Each test lays its pool in a level of its own, whose clock starts at
 * dawn (unlike the shared overworld's, which every test moves on), so the glass's daylight check
 * knows the time, and a test may run it on to night.
 */
package dev.talvilor.hollowtwin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import dev.talvilor.Site;

class LookingGlassTest {

    /** Stone ground with a 3x3 pool (x -1..1, z 2..4) at y 63, in a level of its own whose origin is (0, 0, 0). */
    private static Site pool() {
        return Site.own(0).fill(-6, 62, -3, 6, 63, 8, Blocks.STONE).fill(-1, 63, 2, 1, 63, 4, Blocks.WATER);
    }

    /** A survival player at z 0 holding the glass, looking at the pool's middle. */
    private static ServerPlayer summoner(Site pool) {
        // From the eye (z 0.5, y 65.62) to the pool's middle (z 3.5, y 64): 28 degrees down.
        ServerPlayer player = pool.player("summoner", 0.5, 64, 0.5, 0, 28);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(HollowTwin.CRACKED_LOOKING_GLASS.get()));
        return player;
    }

    @Test
    void glassRaisesTheTwin() {
        Site pool = pool();
        ServerPlayer player = summoner(pool);

        assertEquals(InteractionResult.SUCCESS_SERVER, pool.use(player));
        assertEquals("message.forsaken_bosses.looking_glass.started", Site.told(player));
        assertTrue(player.getMainHandItem().isEmpty());
        List<MirrorRite> rites = pool.all(MirrorRite.class);
        assertEquals(1, rites.size());
        assertEquals(new Vec3(0.5, 63.9, 3.5), rites.getFirst().position());

        pool.tick(84);
        assertTrue(pool.all(HollowTwinEntity.class).isEmpty());
        assertTrue(pool.level.getBlockState(new BlockPos(1, 63, 4)).is(Blocks.GLASS));
        pool.tick(1);
        assertTrue(rites.getFirst().isRemoved());
        List<HollowTwinEntity> twins = pool.all(HollowTwinEntity.class);
        assertEquals(1, twins.size());
        HollowTwinEntity twin = twins.getFirst();
        assertEquals(new Vec3(0.5, 64, 3.5), twin.position());
        assertSame(player, twin.getTarget());
    }

    @Test
    void glassRefusals() {
        assertRefused(pool().fill(1, 63, 4, 1, 63, 4, Blocks.STONE), "pool");
        assertRefused(pool().fill(-1, 70, 2, 1, 70, 4, Blocks.GLASS), "no_sky");
        Site night = pool();
        // Day time 13000 is nightfall.
        night.tick(13000);
        assertRefused(night, "night");
        assertRefused(pool().fill(2, 66, 5, 2, 66, 5, Blocks.STONE), "space");
        Site taken = pool().fill(40, 63, 40, 40, 63, 40, Blocks.STONE);
        taken.spawn(HollowTwin.HOLLOW_TWIN.get(), 40.5, 64, 40.5);
        assertRefused(taken, "already");
    }

    private static void assertRefused(Site pool, String problem) {
        ServerPlayer player = summoner(pool);
        assertEquals(InteractionResult.FAIL, pool.use(player), problem);
        assertEquals("message.forsaken_bosses.looking_glass." + problem, Site.told(player));
        assertEquals(1, player.getMainHandItem().getCount());
        pool.tick(90);
        assertTrue(pool.all(MirrorRite.class).isEmpty(), problem);
        assertEquals(problem.equals("already") ? 1 : 0, pool.all(HollowTwinEntity.class).size(), problem);
    }
}
