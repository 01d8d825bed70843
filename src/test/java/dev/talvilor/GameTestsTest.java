/*
 * Runs every GameTest the mod registers through the stand-in's GameTest server, one dynamic test
 * each, on the game the tests share. A GameTest must pass, except those named in STILL_FAILING,
 * each with the reason it fails today (the per-boss issues take them on; the list only shrinks),
 * for which the failure is expected.
 */
package dev.talvilor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;
import org.junit.jupiter.api.io.TempDir;

import standin.GameTestServer;
import standin.Launcher;

class GameTestsTest {

    /** GameTests that fail on the stand-in today, by id path, with why. */
    private static final Map<String, String> STILL_FAILING = Map.of(
            "undermaw_body", "expects the worm's last segment, 19.5 blocks under the arena floor, to be"
                    + " buried in stone; the arena the test lays is stone only 4 deep, and the stand-in's"
                    + " world has nothing below it (no world generation)");

    @TempDir
    static Path gameDir;

    @TestFactory
    List<DynamicTest> everyGameTest() {
        GameTestServer server = new GameTestServer(Launcher.start(gameDir, true).server());
        List<Identifier> tests = GameTestServer.registeredTests();
        assertTrue(tests.size() >= 52, "registered: " + tests.size());
        return tests.stream().map(id -> DynamicTest.dynamicTest(id.getPath(), () -> {
            GameTestServer.Verdict verdict = server.run(id);
            String reason = STILL_FAILING.get(id.getPath());
            if (reason == null) {
                assertTrue(verdict.passed(), verdict.line());
            } else {
                assertFalse(verdict.passed(), id + " passes now: take it off the list (" + reason + ")");
            }
        })).toList();
    }
}
