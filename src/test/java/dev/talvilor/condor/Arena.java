/*
 * A level of its own for one Carrion Condor test, in the game the tests share: a stone floor
 * around (0, 0) at the height the test asks, the blocks and players the test puts there, the items
 * they use through the server's game mode, and the ticks that run it all. Unlike the shared Site (a
 * stretch of the game's overworld, whose clock every test moves on), its clock starts at dawn, so
 * the Carrion Bundle's daylight check knows the time, and its floor may lie at any height (the
 * bundle wants y 90 and up).
 */
package dev.talvilor.condor;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import standin.Launcher;

final class Arena {
    final ServerLevel level;
    /** The y of the floor's blocks; players stand on it, at floor + 1. */
    final int floor;

    /** A stone floor at y floor reaching radius blocks from (0, 0) along x and z. */
    Arena(Launcher game, int floor, int radius) {
        this.level = new ServerLevel(game.server(), Level.OVERWORLD, DimensionType.OVERWORLD);
        this.floor = floor;
        fill(-radius, floor, -radius, radius, floor, radius, Blocks.STONE);
    }

    /** Fills the box between the two corners, both included, with the block. */
    Arena fill(int x0, int y0, int z0, int x1, int y1, int z1, Block block) {
        for (BlockPos p : BlockPos.betweenClosed(new BlockPos(x0, y0, z0), new BlockPos(x1, y1, z1))) {
            level.setBlock(p.immutable(), block.defaultBlockState(), 3);
        }
        return this;
    }

    /** A survival player standing on the floor over block (x, z), holding the item, settled. */
    ServerPlayer player(int x, int z, Item held) {
        ServerPlayer player = new ServerPlayer(level, "player");
        player.snapTo(x + 0.5, floor + 1, z + 0.5, 0, 0);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(held));
        level.addFreshEntity(player);
        tick(2);
        return player;
    }

    /** As player, with 1000 health, so the Condor's blows take long to kill it. */
    ServerPlayer hardy(int x, int z, Item held) {
        ServerPlayer player = player(x, z, held);
        player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
        player.setHealth(1000);
        return player;
    }

    /** A mob of the type without AI standing at the spot, joined to the level. */
    <T extends Mob> T still(EntityType<T> type, double x, double y, double z) {
        T mob = type.create(level, EntitySpawnReason.TRIGGERED);
        mob.snapTo(x, y, z, 0, 0);
        mob.setNoAi(true);
        level.addFreshEntity(mob);
        return mob;
    }

    /** The player uses the held item on the top face of the block, as a right click does. */
    InteractionResult useOn(ServerPlayer player, BlockPos block) {
        return player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(block).add(0, 0.5, 0), Direction.UP, block));
    }

    /** The player uses the held item in the air, as a right click does. */
    InteractionResult use(ServerPlayer player) {
        return player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND);
    }

    /** The key of the last message shown above the player's hotbar. */
    static String told(ServerPlayer player) {
        return ((TranslatableContents) player.getOverlayMessage().getContents()).getKey();
    }

    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) level.tick();
    }

    /** Every live entity of the class within 200 blocks of (0, floor, 0). */
    <T extends Entity> List<T> all(Class<T> type) {
        return level.getEntitiesOfClass(type, new AABB(new BlockPos(0, floor, 0)).inflate(200));
    }

    /** The one live entity of the class; fails when there is none or more. */
    <T extends Entity> T only(Class<T> type) {
        List<T> found = all(type);
        if (found.size() != 1) throw new AssertionError(found.size() + " of " + type.getSimpleName());
        return found.getFirst();
    }
}
