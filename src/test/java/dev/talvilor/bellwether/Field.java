/*
 * A place for one Bellwether test in the game the tests share: its own stretch of the overworld,
 * far from every other and from the GameTest areas, with a stone floor, the players the test
 * stands on it, and the server ticks that run it.
 */
package dev.talvilor.bellwether;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.entity.PartEntity;

import standin.Launcher;

final class Field {
    /** Fields lie this far apart, beyond the knell's 48-block search and the fight's reach. */
    private static final int SPACING = 300;
    private static final AtomicInteger USED = new AtomicInteger();

    final MinecraftServer server;
    final ServerLevel level;
    /** The middle of the floor's top row. */
    final BlockPos origin;

    /** A stone floor 41 blocks across, open above. */
    Field(Launcher game) {
        this.server = game.server();
        this.level = server.getLevel(Level.OVERWORLD);
        this.origin = new BlockPos(-SPACING * USED.incrementAndGet(), 63, -3000);
        fill(-20, 0, -20, 20, 0, 20, Blocks.STONE);
    }

    /** A stone wall 12 high around the floor's edge, so nothing leaves it. */
    Field walled() {
        return fill(-20, 1, -20, 20, 12, -20, Blocks.STONE).fill(-20, 1, 20, 20, 12, 20, Blocks.STONE)
                .fill(-20, 1, -19, -20, 12, 19, Blocks.STONE).fill(20, 1, -19, 20, 12, 19, Blocks.STONE);
    }

    /** A Bellwether standing on the floor at the offset, joined to the level as a rite raises it. */
    BellwetherEntity boss(double x, double z) {
        BellwetherEntity boss = Bellwether.BELLWETHER.get().create(level, EntitySpawnReason.TRIGGERED);
        boss.snapTo(origin.getX() + 0.5 + x, origin.getY() + 1, origin.getZ() + 0.5 + z, 0, 0);
        level.addFreshEntity(boss);
        return boss;
    }

    /** Fills the box between the two offsets from the origin, both included, with the block. */
    Field fill(int x0, int y0, int z0, int x1, int y1, int z1, Block block) {
        for (BlockPos p : BlockPos.betweenClosed(origin.offset(x0, y0, z0), origin.offset(x1, y1, z1))) {
            level.setBlockAndUpdate(p.immutable(), block.defaultBlockState());
        }
        return this;
    }

    /** A survival player standing on the floor at the offset, facing the way given (yaw 0 is +z). */
    ServerPlayer player(String name, double x, double z, float yaw) {
        ServerPlayer player = new ServerPlayer(level, name);
        player.snapTo(origin.getX() + 0.5 + x, origin.getY() + 1, origin.getZ() + 0.5 + z, yaw, 0);
        level.addFreshEntity(player);
        return player;
    }

    /** Takes away every entity within 100 blocks of the origin. */
    void clear() {
        level.getEntities(null, new AABB(origin).inflate(100), e -> !(e instanceof PartEntity<?>)).forEach(Entity::discard);
    }

    /** Runs the server for the ticks. */
    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickServer();
        }
    }
}
