/*
 * Runs every GameTest the mod registers through the stand-in's GameTest server, one dynamic test
 * each, on the game the tests share: every one must pass. Then the server's own failure paths: a
 * test whose structure is missing, one that never ends, and the verdict lines with their closing
 * count.
 */
package dev.talvilor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestInstance;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Rotation;

import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestFactory;

import standin.GameTestServer;

class GameTestsTest {

    @TestFactory
    List<DynamicTest> everyGameTest() {
        GameTestServer server = new GameTestServer(Site.game().server());
        List<Identifier> tests = GameTestServer.registeredTests();
        assertTrue(tests.size() >= 52, "registered: " + tests.size());
        return tests.stream().map(id -> DynamicTest.dynamicTest(id.getPath(), () -> {
            GameTestServer.Verdict verdict = server.run(id);
            assertTrue(verdict.passed(), verdict.line());
        })).toList();
    }

    /** A structure that is not there fails the test before it starts; a test that never ends fails at its limit. */
    @Test
    void missingStructureAndTimeLimitFail() {
        GameTestServer server = new GameTestServer(Site.game().server());
        GameTestServer.Verdict missing = server.run(TalviLor.id("nowhere"), idle(TalviLor.id("no_such_structure"), 5));
        assertTrue(!missing.passed() && missing.failure().contains("missing structure"), missing.line());
        GameTestServer.Verdict idle = server.run(TalviLor.id("idle"), idle(TalviLor.TEST_ARENA, 5));
        assertTrue(!idle.passed() && idle.failure().contains("not ended within 5 ticks"), idle.line());
        assertEquals(5, idle.ticks());
    }

    /** One verdict line per test, with the failure's message, then the count; the failures are returned. */
    @Test
    void verdictLinesAndClosingCount() {
        GameTestServer server = new GameTestServer(Site.game().server());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int failed = server.runAll(List.of(TalviLor.id("bestiary_loaded"), TalviLor.id("not_registered")),
                new PrintStream(out, true, StandardCharsets.UTF_8));
        assertEquals(1, failed);
        assertEquals(List.of("PASS forsaken_bosses:bestiary_loaded (0 ticks)",
                "FAIL forsaken_bosses:not_registered: no such test", "1 passed, 1 failed"),
                out.toString(StandardCharsets.UTF_8).lines().toList());
    }

    /** A test on the structure that does nothing, so only its time limit can end it. */
    private static GameTestInstance idle(Identifier structure, int maxTicks) {
        Holder<TestEnvironmentDefinition<?>> none = Holder.direct(new TestEnvironmentDefinition.AllOf(List.of()));
        return new GameTestInstance(new TestData<>(none, structure, maxTicks, 0, true, Rotation.NONE)) {
            @Override
            public void run(GameTestHelper helper) {
            }
        };
    }
}
