/*
 * The woods one Pale Hunger test plays in: a level of its own, dark forest (or another biome, when
 * the test says) where the test plays, with the stone floor the test lays boxed in by barriers, the
 * players it puts there and the ticks the server gives it.
 */
package dev.talvilor.palehunger;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.AABB;

import standin.Launcher;

final class Forest {
    /** The floor's top row; players and bosses stand on it at y 64. */
    static final int FLOOR = 63;

    final ServerLevel level;

    /**
     * A level of the biome with a stone floor four deep over x and z from -r to r, boxed in by
     * barriers three thick and eleven blocks over it, so nothing flung about (nor a victim its grip
     * holds past a wall), and no Hunger climbing, leaves it.
     */
    Forest(Launcher game, String biome, int radius) {
        level = new ServerLevel(game.server(), Level.OVERWORLD, DimensionType.OVERWORLD);
        int r = radius + 3;
        level.fillBiome(new BlockPos(-r, FLOOR - 3, -r), new BlockPos(r, FLOOR + 12, r), new Holder.Reference<>(
                ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace(biome)), new Biome(0.7f)));
        fill(-r, FLOOR - 3, -r, r, FLOOR + 12, r, Blocks.BARRIER);
        fill(-radius, FLOOR - 3, -radius, radius, FLOOR, radius, Blocks.STONE);
        fill(-radius, FLOOR + 1, -radius, radius, FLOOR + 11, radius, Blocks.AIR);
    }

    /** Runs the clock on to night (day time 13000), before anything stands in the level. */
    Forest night() {
        tick(13000);
        return this;
    }

    /** Fills the box between the two corners, both included, with the block. */
    Forest fill(int x0, int y0, int z0, int x1, int y1, int z1, Block block) {
        for (BlockPos p : BlockPos.betweenClosed(new BlockPos(x0, y0, z0), new BlockPos(x1, y1, z1))) {
            level.setBlock(p.immutable(), block.defaultBlockState(), 3);
        }
        return this;
    }

    /** A survival player standing on the floor at x, z, facing the way given (yaw 0 is +z). */
    ServerPlayer player(String name, double x, double z, float yaw) {
        ServerPlayer player = new ServerPlayer(level, name);
        player.snapTo(x, FLOOR + 1, z, yaw, 0);
        level.addFreshEntity(player);
        return player;
    }

    /** The live entities of the class within 100 blocks of the centre. */
    <T extends Entity> List<T> all(Class<T> type) {
        return level.getEntitiesOfClass(type, new AABB(new BlockPos(0, FLOOR, 0)).inflate(100));
    }

    /** Runs the level for the ticks, as the server does. */
    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            level.tick();
        }
    }
}
