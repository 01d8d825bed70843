/*
 * The stand-in's GameTest server: runs the GameTests that RegisterGameTestsEvent registered, on
 * the game's server, one after another. Each test gets its own area of its TestData's dimension,
 * far from every other, with its structure (data/<ns>/structure/<path>.nbt, the game's gzip NBT
 * format) placed at the area's origin; a test whose structure is missing fails, as in the game.
 * Its environment is set up, its setup ticks pass, then its body runs and the server ticks until
 * the test ends or its tick limit passes (a test not ended by then fails). When it is over the
 * environment is torn down and the entities of its area are cleared away. Each test gives one
 * verdict line, with the failure's message.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestInstance;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

public final class GameTestServer {

    /** Areas lie this far apart along x, so nothing one test lays down or spawns meets another's. */
    private static final int AREA_SPACING = 512;
    /** The height of every area's origin. */
    private static final int AREA_Y = 0;
    /** Areas handed out so far in this game; each run takes the next. */
    private static final AtomicInteger AREAS = new AtomicInteger();

    /** The outcome of one test: no failure message means it passed. */
    public record Verdict(Identifier test, @Nullable String failure, long ticks) {

        public boolean passed() {
            return failure == null;
        }

        public String line() {
            return passed() ? "PASS " + test + " (" + ticks + " ticks)" : "FAIL " + test + ": " + failure;
        }
    }

    private final MinecraftServer server;

    public GameTestServer(MinecraftServer server) {
        this.server = server;
    }

    /** The registered tests, in registration order. */
    public static List<Identifier> registeredTests() {
        List<Identifier> ids = new ArrayList<>();
        for (Holder.Reference<GameTestInstance> entry : tests().entries()) {
            ids.add(entry.key().identifier());
        }
        return ids;
    }

    /** Runs the tests one by one, printing a verdict line each and a closing count; returns how many failed. */
    public int runAll(List<Identifier> ids, PrintStream out) {
        int failed = 0;
        for (Identifier id : ids) {
            Verdict verdict = run(id);
            out.println(verdict.line());
            if (!verdict.passed()) failed++;
        }
        out.println((ids.size() - failed) + " passed, " + failed + " failed");
        return failed;
    }

    /** Runs the registered test in a fresh area and returns its verdict. */
    public Verdict run(Identifier id) {
        GameTestInstance test = tests().getValue(id);
        return test == null ? new Verdict(id, "no such test", 0) : run(id, test);
    }

    /** Runs the test, known by the id, in a fresh area and returns its verdict. */
    public Verdict run(Identifier id, GameTestInstance test) {
        TestData<Holder<TestEnvironmentDefinition<?>>> info = test.info();
        ServerLevel level = server.getLevel(info.dimension());
        BlockPos origin = new BlockPos(AREA_SPACING * AREAS.incrementAndGet(), AREA_Y, 0);
        GameTestHelper helper = new GameTestHelper(level, origin);
        String missing = placeStructure(level, info.structure(), origin);
        if (missing != null) {
            return new Verdict(id, missing, 0);
        }
        TestEnvironmentDefinition<?> environment = info.environment().value();
        helper.attempt(() -> environment.setup(level));
        for (int i = 0; i < info.setupTicks() && !helper.isDone(); i++) {
            helper.attempt(server::tickServer);
        }
        if (!helper.isDone()) {
            helper.start(test);
        }
        while (!helper.isDone() && helper.getTick() < info.maxTicks()) {
            try {
                server.tickServer();
            } catch (RuntimeException e) {
                helper.failWith("the game tick failed at test tick " + (helper.getTick() + 1) + ": " + e);
                break;
            }
            helper.tickTest();
        }
        if (!helper.isDone()) {
            String check = helper.lastCheck();
            helper.failWith("not ended within " + info.maxTicks() + " ticks" + (check == null ? "" : "; last check: " + check));
        }
        helper.attempt(() -> environment.teardown(level));
        clearArea(level, origin);
        return new Verdict(id, helper.hasSucceeded() ? null : helper.failure(), helper.getTick());
    }

    /** Places the structure's blocks with its corner at the origin; the reason when it cannot, else null. */
    private static @Nullable String placeStructure(ServerLevel level, Identifier structure, BlockPos origin) {
        String file = "data/" + structure.getNamespace() + "/structure/" + structure.getPath() + ".nbt";
        try (InputStream in = GameTestServer.class.getClassLoader().getResourceAsStream(file)) {
            if (in == null) {
                return "missing structure " + structure + " (" + file + ")";
            }
            Map<String, Object> nbt = Nbt.readCompressed(in);
            List<BlockState> palette = new ArrayList<>();
            for (Object entry : (List<?>) nbt.get("palette")) {
                palette.add(state((Map<?, ?>) entry));
            }
            for (Object entry : (List<?>) nbt.get("blocks")) {
                Map<?, ?> block = (Map<?, ?>) entry;
                List<?> pos = (List<?>) block.get("pos");
                BlockPos at = origin.offset((Integer) pos.get(0), (Integer) pos.get(1), (Integer) pos.get(2));
                level.setBlockAndUpdate(at, palette.get((Integer) block.get("state")));
            }
            return null;
        } catch (IOException | RuntimeException e) {
            return "cannot place structure " + structure + ": " + e;
        }
    }

    /** A palette entry: the block named by its id (from the game's block registry) with its property values. */
    private static BlockState state(Map<?, ?> entry) {
        Identifier id = Identifier.parse((String) entry.get("Name"));
        Block block = RegistryAccess.GAME.lookupOrThrow(Registries.BLOCK).getValue(id);
        if (block == null) throw new IllegalArgumentException("Unknown block " + id);
        BlockState state = block.defaultBlockState();
        if (entry.get("Properties") instanceof Map<?, ?> values) {
            for (Map.Entry<?, ?> value : values.entrySet()) {
                state = state.withWritten(String.valueOf(value.getKey()), String.valueOf(value.getValue()));
            }
        }
        return state;
    }

    /** Removes every entity of the area, which reaches halfway to the neighbouring areas. */
    private static void clearArea(ServerLevel level, BlockPos origin) {
        double half = AREA_SPACING / 2.0;
        AABB area = new AABB(origin.getX() - half, level.getMinY() - half, origin.getZ() - half,
                origin.getX() + half, level.getMaxY() + half, origin.getZ() + half);
        for (Entity entity : level.getEntities(null, area, e -> true)) {
            entity.discard();
        }
    }

    /** The game's registry of GameTests. */
    static Registry<GameTestInstance> tests() {
        return RegistryAccess.GAME.lookupOrThrow(Registries.TEST_INSTANCE);
    }
}
