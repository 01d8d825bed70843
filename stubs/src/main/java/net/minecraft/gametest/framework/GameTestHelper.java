/*
 * Stand-in for Minecraft's GameTest helper (net.minecraft.gametest.framework.GameTestHelper): what
 * a running test sees. Positions given to it are relative to the test's origin; it places blocks
 * and entities in the test's level, queues work for later ticks and ends the test (succeed, or
 * fail by throwing). After each game tick the runner calls tickTest: the test's clock moves on,
 * due work runs, and a succeedWhen check that passes ends the test; the time limit is the
 * runner's part.
 */
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class GameTestHelper {

    /** Work queued for a tick of this test. */
    private record Scheduled(long tick, Runnable task) {
    }

    private final ServerLevel level;
    private final BlockPos origin;
    private final List<Scheduled> scheduled = new ArrayList<>();
    private long tick;
    private boolean succeeded;
    private @Nullable String failure;
    private @Nullable Runnable successCondition;
    /** Why the succeedWhen check last failed, for the message when the time runs out. */
    private @Nullable String lastCheck;

    public GameTestHelper(ServerLevel level, BlockPos origin) {
        this.level = level;
        this.origin = origin;
    }

    public ServerLevel getLevel() {
        return level;
    }

    /** Ticks this test has run so far. */
    public long getTick() {
        return tick;
    }

    public BlockPos absolutePos(BlockPos relative) {
        return relative.offset(origin.getX(), origin.getY(), origin.getZ());
    }

    public Vec3 absoluteVec(Vec3 relative) {
        return relative.add(origin.getX(), origin.getY(), origin.getZ());
    }

    public Vec3 relativeVec(Vec3 absolute) {
        return absolute.subtract(origin.getX(), origin.getY(), origin.getZ());
    }

    public void setBlock(BlockPos relative, Block block) {
        level.setBlockAndUpdate(absolutePos(relative), block.defaultBlockState());
    }

    public BlockState getBlockState(BlockPos relative) {
        return level.getBlockState(absolutePos(relative));
    }

    public void assertBlockPresent(Block block, BlockPos relative) {
        if (!getBlockState(relative).is(block)) {
            fail("Expected " + block + " at " + relative + ", found " + getBlockState(relative));
        }
    }

    /** Creates the entity standing at the bottom centre of the relative block and adds it to the level. */
    public <E extends Entity> E spawn(EntityType<E> type, BlockPos relative) {
        E entity = type.create(level, EntitySpawnReason.STRUCTURE);
        if (entity == null) throw new IllegalStateException("Could not create " + type);
        BlockPos at = absolutePos(relative);
        entity.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0.0F, 0.0F);
        level.addFreshEntity(entity);
        return entity;
    }

    /** A player in the given game mode, in this test's level but not added to it. */
    public Player makeMockPlayer(GameType gameType) {
        ServerPlayer player = new ServerPlayer(level, "test-mock-player");
        player.setGameMode(gameType);
        return player;
    }

    /** Queues the task to run the given number of ticks from now. */
    public void runAfterDelay(long delay, Runnable task) {
        scheduled.add(new Scheduled(tick + delay, task));
    }

    /** The test passes on the first tick the check runs without throwing. */
    public void succeedWhen(Runnable check) {
        this.successCondition = check;
    }

    public void succeed() {
        succeeded = true;
    }

    public void fail(String message) {
        throw new GameTestAssertException(Component.literal(message), (int) tick);
    }

    // ---- the runner's side

    /** Runs the test's body on this helper at its first tick; a failure ends the test. */
    public void start(GameTestInstance test) {
        attempt(() -> test.run(this));
    }

    /** One tick of the test, after a game tick: the clock moves on, due work runs, the succeedWhen check is tried. */
    public void tickTest() {
        tick++;
        List<Scheduled> due = new ArrayList<>();
        scheduled.removeIf(s -> s.tick() <= tick && due.add(s));
        for (Scheduled s : due) {
            if (isDone()) return;
            attempt(s.task());
        }
        if (!isDone() && successCondition != null) {
            try {
                successCondition.run();
                succeeded = true;
            } catch (GameTestAssertException e) {
                lastCheck = e.getMessage();
            }
        }
    }

    /** Runs part of the test; what it throws fails the test with its message. */
    public void attempt(Runnable part) {
        try {
            part.run();
        } catch (GameTestAssertException e) {
            failWith(e.getMessage());
        } catch (RuntimeException e) {
            failWith(e.toString() + " at tick " + tick);
        }
    }

    /** Ends the test as failed, unless it has already ended. */
    public void failWith(String message) {
        if (!isDone()) {
            this.failure = message;
        }
    }

    public boolean isDone() {
        return succeeded || failure != null;
    }

    public boolean hasSucceeded() {
        return succeeded && failure == null;
    }

    /** Why the test failed, or null. */
    public @Nullable String failure() {
        return failure;
    }

    /** Why the succeedWhen check last failed, or null. */
    public @Nullable String lastCheck() {
        return lastCheck;
    }
}
