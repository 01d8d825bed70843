/*
 * A place to meet the Stiltmother in, for the tests of this package: a level of the shared game
 * (by day, or at night once 13000 ticks have passed) with a 41x41 stone floor at y 64 walled in by
 * barriers three high, survival players standing on it, and the level's ticks.
 */
package dev.talvilor.stiltmother;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.AABB;

import standin.Launcher;

final class Arena {

    /** The floor runs from -20 to 20 on x and z; the wall stands just outside it. */
    static final int HALF = 20;
    static final int FLOOR_Y = 64;

    final ServerLevel level;

    Arena(Launcher game, boolean night) {
        level = new ServerLevel(game.server(), Level.OVERWORLD, DimensionType.OVERWORLD);
        // Night is day time 13000 to 23000; the clock moves a tick at a time.
        if (night) tick(13000);
        for (int x = -HALF - 1; x <= HALF + 1; x++) {
            for (int z = -HALF - 1; z <= HALF + 1; z++) {
                boolean wall = Math.abs(x) > HALF || Math.abs(z) > HALF;
                for (int y = FLOOR_Y; y <= (wall ? FLOOR_Y + 3 : FLOOR_Y); y++) {
                    level.setBlockAndUpdate(new BlockPos(x, y, z), (wall ? Blocks.BARRIER : Blocks.STONE).defaultBlockState());
                }
            }
        }
    }

    /** A survival player standing on the floor at (x + 0.5, z + 0.5), facing the yaw, in the level. */
    ServerPlayer player(String name, int x, int z, float yaw) {
        ServerPlayer player = new ServerPlayer(level, name);
        player.snapTo(x + 0.5, FLOOR_Y + 1, z + 0.5, yaw, 0);
        level.addFreshEntity(player);
        return player;
    }

    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) level.tick();
    }

    /** The live entities of the class in the walled arena. */
    <T extends Entity> List<T> all(Class<T> type) {
        return level.getEntitiesOfClass(type, new AABB(-HALF, FLOOR_Y - 8, -HALF, HALF + 1, FLOOR_Y + 40, HALF + 1));
    }
}
