/*
 * The Cracked Looking Glass as a player uses it: aimed at the middle of a still pool under open sky
 * by day, it starts the Mirror Rite over the water, and the rite turns the pool to glass and raises
 * the Hollow Twin on it, set on its summoner. Then the places the glass refuses, each told to the
 * player, with nothing started. Each test lays its pool in a level of its own: unlike the shared
 * Site (the game's overworld, whose clock every test moves on), its clock starts at dawn, so the
 * glass's daylight check knows the time, and a test may run it on to night.
 */
package dev.talvilor.hollowtwin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import dev.talvilor.Site;

import standin.Launcher;

class LookingGlassTest {

    private static final Launcher game = Site.game();

    /** Stone ground with a 3x3 pool (x -1..1, z 2..4) at y 63, in a new level. */
    private static ServerLevel pool() {
        ServerLevel level = new ServerLevel(game.server(), Level.OVERWORLD, DimensionType.OVERWORLD);
        return fill(fill(level, -6, 62, -3, 6, 63, 8, Blocks.STONE), -1, 63, 2, 1, 63, 4, Blocks.WATER);
    }

    private static ServerLevel fill(ServerLevel level, int x0, int y0, int z0, int x1, int y1, int z1, Block block) {
        for (BlockPos p : BlockPos.betweenClosed(new BlockPos(x0, y0, z0), new BlockPos(x1, y1, z1))) {
            level.setBlock(p.immutable(), block.defaultBlockState(), Block.UPDATE_ALL);
        }
        return level;
    }

    /** A survival player at z 0 holding the glass, looking at the pool's middle. */
    private static ServerPlayer summoner(ServerLevel level) {
        ServerPlayer player = new ServerPlayer(level, "summoner");
        // From the eye (z 0.5, y 65.62) to the pool's middle (z 3.5, y 64): 28 degrees down.
        player.snapTo(0.5, 64, 0.5, 0, 28);
        level.addFreshEntity(player);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(HollowTwin.CRACKED_LOOKING_GLASS.get()));
        return player;
    }

    @Test
    void glassRaisesTheTwin() {
        ServerLevel level = pool();
        ServerPlayer player = summoner(level);

        assertEquals(InteractionResult.SUCCESS_SERVER, use(level, player));
        assertEquals("message.forsaken_bosses.looking_glass.started", told(player));
        assertTrue(player.getMainHandItem().isEmpty());
        List<MirrorRite> rites = all(level, MirrorRite.class);
        assertEquals(1, rites.size());
        assertEquals(new Vec3(0.5, 63.9, 3.5), rites.getFirst().position());

        tick(level, 84);
        assertTrue(all(level, HollowTwinEntity.class).isEmpty());
        assertTrue(level.getBlockState(new BlockPos(1, 63, 4)).is(Blocks.GLASS));
        tick(level, 1);
        assertTrue(rites.getFirst().isRemoved());
        List<HollowTwinEntity> twins = all(level, HollowTwinEntity.class);
        assertEquals(1, twins.size());
        HollowTwinEntity twin = twins.getFirst();
        assertEquals(new Vec3(0.5, 64, 3.5), twin.position());
        assertSame(player, twin.getTarget());
    }

    @Test
    void glassRefusals() {
        assertRefused(fill(pool(), 1, 63, 4, 1, 63, 4, Blocks.STONE), "pool");
        assertRefused(fill(pool(), -1, 70, 2, 1, 70, 4, Blocks.GLASS), "no_sky");
        ServerLevel night = pool();
        // Day time 13000 is nightfall.
        tick(night, 13000);
        assertRefused(night, "night");
        assertRefused(fill(pool(), 2, 66, 5, 2, 66, 5, Blocks.STONE), "space");
        ServerLevel taken = pool();
        HollowTwinEntity twin = HollowTwin.HOLLOW_TWIN.get().create(taken, EntitySpawnReason.TRIGGERED);
        twin.snapTo(40.5, 64, 40.5, 0, 0);
        taken.addFreshEntity(twin);
        assertRefused(taken, "already");
    }

    private static void assertRefused(ServerLevel level, String problem) {
        ServerPlayer player = summoner(level);
        assertEquals(InteractionResult.FAIL, use(level, player), problem);
        assertEquals("message.forsaken_bosses.looking_glass." + problem, told(player));
        assertEquals(1, player.getMainHandItem().getCount());
        tick(level, 90);
        assertTrue(all(level, MirrorRite.class).isEmpty(), problem);
        assertEquals(problem.equals("already") ? 1 : 0, all(level, HollowTwinEntity.class).size(), problem);
    }

    private static InteractionResult use(ServerLevel level, ServerPlayer player) {
        return player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND);
    }

    private static String told(ServerPlayer player) {
        return ((TranslatableContents) player.getOverlayMessage().getContents()).getKey();
    }

    private static <T extends Entity> List<T> all(ServerLevel level, Class<T> type) {
        return level.getEntitiesOfClass(type, new AABB(BlockPos.ZERO).inflate(200));
    }

    /** Runs the level's ticks, as the server does. */
    private static void tick(ServerLevel level, int ticks) {
        for (int i = 0; i < ticks; i++) level.tick();
    }
}
