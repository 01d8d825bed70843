/*
 * The Cracked Looking Glass as a player uses it: aimed at the middle of a still pool under open sky
 * by day, it starts the Mirror Rite over the water, and the rite turns the pool to glass and raises
 * the Hollow Twin on it, set on its summoner. Then the places the glass refuses, each told to the
 * player, with nothing started.
 */
package dev.talvilor.hollowtwin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

class LookingGlassTest {

    @TempDir
    static Path gameDir;

    private static Launcher game;

    @BeforeAll
    static void start() {
        game = Launcher.start(gameDir, true);
    }

    /** Stone ground with a 3x3 pool (x -1..1, z 2..4) at y 63; the player stands at z 0 looking at its middle. */
    private static Arena pool() {
        return new Arena(game).fill(-6, 62, -3, 6, 63, 8, Blocks.STONE).fill(-1, 63, 2, 1, 63, 4, Blocks.WATER);
    }

    private static ServerPlayer summoner(Arena arena) {
        // From the eye (z 0.5, y 65.62) to the pool's middle (z 3.5, y 64): 28 degrees down.
        ServerPlayer player = arena.player("summoner", 0, 64, 0, 0, 28);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(HollowTwin.CRACKED_LOOKING_GLASS.get()));
        return player;
    }

    @Test
    void glassRaisesTheTwin() {
        Arena arena = pool();
        ServerPlayer player = summoner(arena);

        assertEquals(InteractionResult.SUCCESS_SERVER, use(arena, player));
        assertEquals("message.forsaken_bosses.looking_glass.started", told(player));
        assertTrue(player.getMainHandItem().isEmpty());
        List<MirrorRite> rites = arena.all(MirrorRite.class);
        assertEquals(1, rites.size());
        assertEquals(new Vec3(0.5, 63.9, 3.5), rites.getFirst().position());

        arena.tick(84);
        assertTrue(arena.all(HollowTwinEntity.class).isEmpty());
        assertTrue(arena.level.getBlockState(new BlockPos(1, 63, 4)).is(Blocks.GLASS));
        arena.tick(1);
        assertTrue(rites.getFirst().isRemoved());
        List<HollowTwinEntity> twins = arena.all(HollowTwinEntity.class);
        assertEquals(1, twins.size());
        HollowTwinEntity twin = twins.getFirst();
        assertEquals(new Vec3(0.5, 64, 3.5), twin.position());
        assertSame(player, twin.getTarget());
    }

    @Test
    void glassRefusals() {
        assertRefused(pool().fill(1, 63, 4, 1, 63, 4, Blocks.STONE), "pool");
        assertRefused(pool().fill(-1, 70, 2, 1, 70, 4, Blocks.GLASS), "no_sky");
        Arena night = pool();
        // Day time 13000 is nightfall.
        night.tick(13000);
        assertRefused(night, "night");
        assertRefused(pool().fill(2, 66, 5, 2, 66, 5, Blocks.STONE), "space");
        Arena taken = pool();
        HollowTwinEntity twin = HollowTwin.HOLLOW_TWIN.get().create(taken.level, EntitySpawnReason.TRIGGERED);
        twin.snapTo(40.5, 64, 40.5, 0, 0);
        taken.level.addFreshEntity(twin);
        assertRefused(taken, "already");
    }

    private static void assertRefused(Arena arena, String problem) {
        ServerPlayer player = summoner(arena);
        assertEquals(InteractionResult.FAIL, use(arena, player), problem);
        assertEquals("message.forsaken_bosses.looking_glass." + problem, told(player));
        assertEquals(1, player.getMainHandItem().getCount());
        arena.tick(90);
        assertTrue(arena.all(MirrorRite.class).isEmpty(), problem);
        assertEquals(problem.equals("already") ? 1 : 0, arena.all(HollowTwinEntity.class).size(), problem);
    }

    private static InteractionResult use(Arena arena, ServerPlayer player) {
        return player.gameMode.useItem(player, arena.level, player.getMainHandItem(), InteractionHand.MAIN_HAND);
    }

    private static String told(ServerPlayer player) {
        return ((TranslatableContents) player.getOverlayMessage().getContents()).getKey();
    }
}
