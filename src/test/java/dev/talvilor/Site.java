/*
 * A place for one test in the game the tests share: its own stretch of the overworld, far
 * from every other site and from the GameTest areas, with the floor the test lays, the players it
 * stands there, and the server ticks that run it.
 */
package dev.talvilor;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.entity.PartEntity;

import standin.Launcher;

public final class Site {
    /** Sites lie this far apart, beyond the summoning items' 128-block searches for a rite already near. */
    private static final int SPACING = 400;
    private static final AtomicInteger USED = new AtomicInteger();

    public final MinecraftServer server;
    public final ServerLevel level;
    /** The block the floor's top row is laid at, under the first player's feet. */
    public final BlockPos origin;

    public Site(Launcher game) {
        this.server = game.server();
        this.level = server.getLevel(Level.OVERWORLD);
        this.origin = new BlockPos(-SPACING * USED.incrementAndGet(), 63, 3000);
    }

    /** Fills the box between the two offsets from the origin, both included, with the block. */
    public Site fill(int x0, int y0, int z0, int x1, int y1, int z1, Block block) {
        for (BlockPos p : BlockPos.betweenClosed(origin.offset(x0, y0, z0), origin.offset(x1, y1, z1))) {
            level.setBlock(p.immutable(), block.defaultBlockState(), 3);
        }
        return this;
    }

    /** A survival player standing on the block at the offset, facing the way given (yaw 0 is +z). */
    public ServerPlayer player(String name, int x, int z, float yaw, float pitch) {
        ServerPlayer player = new ServerPlayer(level, name);
        BlockPos at = origin.offset(x, 1, z);
        player.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, yaw, pitch);
        level.addFreshEntity(player);
        return player;
    }

    /** Takes away every entity within 100 blocks of the origin. */
    public void clear() {
        level.getEntities(null, new AABB(origin).inflate(100), e -> !(e instanceof PartEntity<?>)).forEach(Entity::discard);
    }

    /** Runs the server for the ticks. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickServer();
        }
    }
}
