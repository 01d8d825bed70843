/*
 * Registers one GameTest that checks the Bestiary book data after the game has loaded it. A static
 * initializer puts the test function into a deferred test-function register, and register attaches
 * that register to the mod bus. On RegisterGameTestsEvent it also declares an environment and a
 * test instance that points back to the same function key. At run time the test reads the book,
 * error and multiblock managers and checks load, errors, chapters, pages, the entry total and
 * three multiblocks before it succeeds.
 */
package dev.talvilor;

import com.klikli_dev.modonomicon.book.entries.BookContentEntry;
import com.klikli_dev.modonomicon.book.error.BookErrorManager;
import com.klikli_dev.modonomicon.data.BookDataManager;
import com.klikli_dev.modonomicon.data.MultiblockDataManager;

import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Headless GameTests catching bad book data: every chapter loads, every entry has pages, every
 * referenced multiblock resolves.
 */
final class BestiaryTests {

    /**
     * The path used to register the function must equal LOADED's path, because the test instance
     * looks the function up by that key.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, TalviLor.MOD_ID);

    private static final Identifier LOADED = TalviLor.id("bestiary_loaded");
    /**
     * Category paths are resolved under the mod namespace. Only these chapters are counted toward
     * ENTRIES, so a new chapter has to be listed here to be checked.
     */
    private static final String[] CATEGORIES = {
            "welcome", "bellwether", "stiltmother", "hollow_twin", "carrion_condor",
            "fathom_kraken", "frost_lord", "undermaw", "pale_hunger", "spore_warden", "dune_sovereign"};
    /**
     * This is the total across every listed chapter, and it includes entries that are not content
     * entries.
     */
    private static final int ENTRIES = 90;

    static {
        FUNCTIONS.register(LOADED.getPath(), () -> BestiaryTests::loaded);
    }

    private BestiaryTests() {
    }

    static void register(IEventBus modBus) {
        FUNCTIONS.register(modBus);
        modBus.addListener(RegisterGameTestsEvent.class, e -> {
            Holder<TestEnvironmentDefinition<?>> env =
                    e.registerEnvironment(TalviLor.id("bestiary"), new TestEnvironmentDefinition[0]);
            // The function key is built from LOADED, so it matches the path registered in the
            // static block. The test runs in the environment created just above, on the TEST_ARENA
            // structure.
            e.registerTest(LOADED, new FunctionGameTestInstance(
                    ResourceKey.create(Registries.TEST_FUNCTION, LOADED),
                    new TestData(env, TalviLor.TEST_ARENA, 20, 0, true, Rotation.NONE)));
        });
    }

    private static void loaded(GameTestHelper helper) {
        var book = BookDataManager.get().getBook(TalviLor.BESTIARY);
        if (book == null) {
            helper.fail("the Bestiary did not load");
            return;
        }
        // Load errors are checked before any chapter, so a book with errors is reported with its
        // full error list.
        if (BookErrorManager.get().hasErrors(TalviLor.BESTIARY)) {
            helper.fail("the Bestiary has errors: "
                    + BookErrorManager.get().getErrors(TalviLor.BESTIARY));
            return;
        }
        int entries = 0;
        for (String category : CATEGORIES) {
            var chapter = book.getCategories().get(TalviLor.id(category));
            if (chapter == null) {
                helper.fail("chapter " + category + " is missing");
                return;
            }
            // Every entry adds to the total, but only content entries are checked for pages. Other
            // entry kinds pass without a page check.
            for (var e : chapter.getEntries().entrySet()) {
                entries++;
                if (e.getValue() instanceof BookContentEntry content
                        && content.getPages().isEmpty()) {
                    helper.fail("entry " + e.getKey() + " has no pages");
                }
            }
        }
        // A chapter missing from CATEGORIES adds nothing to this count, so adding or removing an
        // entry requires updating ENTRIES.
        if (entries != ENTRIES) {
            helper.fail("expected " + ENTRIES + " entries, got " + entries);
        }
        for (String multiblock : new String[] {"bellwether_rite", "stiltmother_calling", "hollow_twin_pool"}) {
            if (MultiblockDataManager.get().getMultiblock(
                    TalviLor.id(multiblock)) == null) {
                helper.fail("multiblock " + multiblock + " is missing");
            }
        }
        helper.succeed();
    }
}
