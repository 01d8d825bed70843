/*
 * The Bestiary's data as the game loads it at start. The test classpath carries a faulty book and
 * multiblock (src/test/resources), whose errors must be recorded; and each rite multiblock the book
 * shows, laid out in a level, must be a site its summoning item accepts. The book's own load is
 * the bestiary_loaded GameTest.
 */
package dev.talvilor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.klikli_dev.modonomicon.book.error.BookErrorManager;
import com.klikli_dev.modonomicon.data.MultiblockDataManager;

import dev.talvilor.bellwether.Bellwether;
import dev.talvilor.hollowtwin.HollowTwin;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

class BestiaryTest {

    @TempDir
    static Path gameDir;

    private static Launcher game;

    @BeforeAll
    static void start() {
        game = Launcher.start(gameDir, true);
    }

    /** A book naming an unknown category, parent, page type or multiblock, or a multiblock an unknown block. */
    @Test
    void faultyDataIsRecorded() {
        List<String> book = BookErrorManager.get().getErrors(TalviLor.id("faulty"));
        for (String fault : List.of("unknown category forsaken_bosses:nowhere", "unknown parent entry",
                "unknown type modonomicon:riddle", "unknown multiblock forsaken_bosses:faulty_site")) {
            assertTrue(book.stream().anyMatch(e -> e.contains(fault)), fault + " in " + book);
        }
        Identifier site = TalviLor.id("faulty_site");
        assertNull(MultiblockDataManager.get().getMultiblock(site));
        assertTrue(BookErrorManager.get().getErrors(site).getFirst().contains("unknown block minecraft:unobtainium"));
    }

    /** The bone circle the book shows is where the Funeral Knell starts the ritual. */
    @Test
    void bellwetherRiteIsTheKnellsSite() {
        ServerLevel level = level();
        BlockPos centre = build(level, "bellwether_rite");
        ServerPlayer player = new ServerPlayer(level, "summoner");
        ItemStack knell = new ItemStack(Bellwether.FUNERAL_KNELL.get());
        UseOnContext use = new UseOnContext(level, player, InteractionHand.MAIN_HAND, knell,
                new BlockHitResult(Vec3.atCenterOf(centre), Direction.UP, centre));
        assertEquals(InteractionResult.SUCCESS_SERVER, knell.getItem().useOn(use));
    }

    /** The pool the book shows, by day, is where the Cracked Looking Glass starts the mirror rite. */
    @Test
    void hollowTwinPoolIsTheGlassSite() {
        ServerLevel level = level();
        BlockPos centre = build(level, "hollow_twin_pool");
        ServerPlayer player = new ServerPlayer(level, "summoner");
        // Standing over the middle of the pool, looking straight down at it.
        player.snapTo(centre.getX() + 0.5, centre.getY() + 1, centre.getZ() + 0.5, 0, 90);
        ItemStack glass = new ItemStack(HollowTwin.CRACKED_LOOKING_GLASS.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, glass);
        assertEquals(InteractionResult.SUCCESS_SERVER, glass.getItem().use(level, player, InteractionHand.MAIN_HAND));
    }

    private static ServerLevel level() {
        return new ServerLevel(game.server(), Level.OVERWORLD, DimensionType.OVERWORLD);
    }

    /**
     * Lays the multiblock out as the book shows it, layers from the top down, rows along z and
     * characters along x: mapped blocks as mapped, ' ' air and '_' (any block) stone. Returns where
     * its '0' lands.
     */
    private static BlockPos build(ServerLevel level, String id) {
        JsonObject multiblock = MultiblockDataManager.get().getMultiblock(TalviLor.id(id));
        JsonArray layers = multiblock.getAsJsonArray("pattern");
        BlockPos centre = null;
        for (int i = 0; i < layers.size(); i++) {
            JsonArray rows = layers.get(i).getAsJsonArray();
            for (int z = 0; z < rows.size(); z++) {
                String row = rows.get(z).getAsString();
                for (int x = 0; x < row.length(); x++) {
                    BlockPos pos = new BlockPos(x, 64 - i, z);
                    char c = row.charAt(x);
                    if (c == '0') centre = pos;
                    if (c == '_') level.setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
                    if (c == ' ' || c == '_') continue;
                    String block = multiblock.getAsJsonObject("mapping").getAsJsonObject(String.valueOf(c))
                            .get("block").getAsString();
                    level.setBlockAndUpdate(pos, RegistryAccess.GAME.lookupOrThrow(Registries.BLOCK)
                            .getValue(Identifier.parse(block)).defaultBlockState());
                }
            }
        }
        return centre;
    }
}
