/*
 * Runs every GameTest the mod registers through the stand-in's GameTest server, one dynamic test
 * each, on the game the tests share: every one must pass.
 */
package dev.talvilor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;

import standin.GameTestServer;

class GameTestsTest {

    @TestFactory
    List<DynamicTest> everyGameTest() {
        GameTestServer server = new GameTestServer(Site.game().server());
        return GameTestServer.registeredTests().stream().map(id -> DynamicTest.dynamicTest(id.getPath(), () -> {
            GameTestServer.Verdict verdict = server.run(id);
            assertTrue(verdict.passed(), verdict.line());
        })).toList();
    }
}
