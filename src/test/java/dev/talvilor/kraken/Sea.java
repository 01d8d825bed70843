/*
 * A level of its own for one Fathom Kraken test, in the game the tests share: a pool of water on a
 * sand floor walled in barriers around (0, 0), under the ocean biome the Abyssal Conch asks for (or
 * whichever the test names), the players and krakens the test puts there, and the ticks that run
 * it. Unlike the shared Site (a stretch of the game's overworld, ticked with all the server's
 * levels), only its own pool ticks, so a fight of thousands of ticks meets nothing else.
 */
package dev.talvilor.kraken;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.AABB;

import standin.Launcher;

final class Sea {
    /** The water's top row; the sea floor is sand under it. */
    static final int SURFACE = 62;

    final ServerLevel level;
    private final int radius;

    /**
     * An ocean level with water from the depth below the surface up to it, over x and z from -r to
     * r, on a sand floor four blocks thick and walled in barriers four blocks higher than the water.
     */
    Sea(Launcher game, int radius, int depth) {
        level = new ServerLevel(game.server(), Level.OVERWORLD, DimensionType.OVERWORLD);
        this.radius = radius;
        biome("ocean");
        fill(-radius - 1, SURFACE - depth - 3, -radius - 1, radius + 1, SURFACE + 4, radius + 1, Blocks.BARRIER);
        fill(-radius, SURFACE - depth - 3, -radius, radius, SURFACE - depth, radius, Blocks.SAND);
        fill(-radius, SURFACE - depth + 1, -radius, radius, SURFACE, radius, Blocks.WATER);
        fill(-radius, SURFACE + 1, -radius, radius, SURFACE + 4, radius, Blocks.AIR);
    }

    /** Gives the whole pool, walls included, the vanilla biome of that name. */
    Sea biome(String name) {
        ResourceKey<Biome> key = ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace(name));
        level.fillBiome(new BlockPos(-radius - 1, level.getMinY(), -radius - 1),
                new BlockPos(radius + 1, level.getMaxY(), radius + 1), new Holder.Reference<>(key, new Biome(0.5f)));
        return this;
    }

    /** Fills the box between the two corners, both included, with the block. */
    Sea fill(int x0, int y0, int z0, int x1, int y1, int z1, Block block) {
        for (BlockPos p : BlockPos.betweenClosed(new BlockPos(x0, y0, z0), new BlockPos(x1, y1, z1))) {
            level.setBlock(p.immutable(), block.defaultBlockState(), 3);
        }
        return this;
    }

    /** A survival player with its feet at the point, facing the way given (yaw 0 is +z). */
    ServerPlayer player(String name, double x, double y, double z, float yaw, float pitch) {
        ServerPlayer player = new ServerPlayer(level, name);
        player.snapTo(x, y, z, yaw, pitch);
        level.addFreshEntity(player);
        return player;
    }

    /** A kraken joined at the point, facing +z. */
    KrakenEntity kraken(double x, double y, double z) {
        KrakenEntity kraken = Kraken.KRAKEN.get().create(level, EntitySpawnReason.TRIGGERED);
        kraken.snapTo(x, y, z, 0, 0);
        level.addFreshEntity(kraken);
        return kraken;
    }

    /** The live entities of the class within 100 blocks of the centre. */
    <T extends Entity> List<T> all(Class<T> type) {
        return level.getEntitiesOfClass(type, new AABB(new BlockPos(0, SURFACE, 0)).inflate(100));
    }

    /** Runs the level for the ticks, as the server does. */
    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            level.tick();
        }
    }
}
