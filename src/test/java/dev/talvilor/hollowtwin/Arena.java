/*
 * A level of its own for one Hollow Twin test, in the game the tests share: the blocks the test
 * lays, the players it stands there, and the level's ticks as the server runs them. Unlike the
 * shared Site (the game's overworld, whose clock every test moves on), its clock starts at dawn,
 * so the Cracked Looking Glass's daylight check knows the time, and only this test's entities tick.
 */
package dev.talvilor.hollowtwin;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.AABB;

import standin.Launcher;

final class Arena {
    final ServerLevel level;

    Arena(Launcher game) {
        this.level = new ServerLevel(game.server(), Level.OVERWORLD, DimensionType.OVERWORLD);
    }

    /** Fills the box between the two corners, both included, with the block. */
    Arena fill(int x0, int y0, int z0, int x1, int y1, int z1, Block block) {
        for (BlockPos p : BlockPos.betweenClosed(new BlockPos(x0, y0, z0), new BlockPos(x1, y1, z1))) {
            level.setBlock(p.immutable(), block.defaultBlockState(), Block.UPDATE_ALL);
        }
        return this;
    }

    /** A survival player standing at the block's bottom centre, looking the way given (yaw 0 is +z). */
    ServerPlayer player(String name, int x, int y, int z, float yaw, float pitch) {
        ServerPlayer player = new ServerPlayer(level, name);
        player.snapTo(x + 0.5, y, z + 0.5, yaw, pitch);
        level.addFreshEntity(player);
        return player;
    }

    /** The live entities of the class anywhere near the middle of the level. */
    <T extends Entity> List<T> all(Class<T> type) {
        return level.getEntitiesOfClass(type, new AABB(BlockPos.ZERO).inflate(200));
    }

    /** Runs the level's ticks, as the server does. */
    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            level.tick();
        }
    }
}
