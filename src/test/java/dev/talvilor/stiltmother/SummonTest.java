/*
 * The Brood Lure as a player uses it: on the ground at night, under open sky with a clear 7x7x6
 * space, it starts the brood rite, which plays out for 80 ticks and raises the Stiltmother facing
 * the summoner. Then the places it refuses, each told to the player, with nothing started.
 */
package dev.talvilor.stiltmother;

import static net.minecraft.world.InteractionHand.MAIN_HAND;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

class SummonTest {

    @TempDir
    static Path gameDir;

    private static Launcher game;

    @BeforeAll
    static void start() {
        game = Launcher.start(gameDir, true);
    }

    @Test
    void lureRaisesTheStiltmother() {
        Arena arena = new Arena(game, true);
        // The summoner stands 10 blocks south (+z) of the site.
        ServerPlayer player = arena.player("summoner", 0, 10, 180);
        player.setItemInHand(MAIN_HAND, new ItemStack(Stiltmother.BROOD_LURE.get()));

        assertEquals(InteractionResult.SUCCESS_SERVER, lure(player, new BlockPos(0, Arena.FLOOR_Y, 0)));
        assertEquals("message.forsaken_bosses.lure.started", told(player));
        assertTrue(player.getMainHandItem().isEmpty());
        List<StiltmotherRitual> rites = arena.all(StiltmotherRitual.class);
        assertEquals(1, rites.size());
        assertEquals(new Vec3(0.5, Arena.FLOOR_Y + 1, 0.5), rites.getFirst().position());

        // The boss rises on the rite's 81st tick (t 80).
        arena.tick(80);
        assertTrue(arena.all(StiltmotherEntity.class).isEmpty());
        arena.tick(1);
        assertTrue(rites.getFirst().isRemoved());
        List<StiltmotherEntity> bosses = arena.all(StiltmotherEntity.class);
        assertEquals(1, bosses.size());
        StiltmotherEntity boss = bosses.getFirst();
        assertEquals(new Vec3(0.5, Arena.FLOOR_Y + 1, 0.5), boss.position());
        // Facing the summoner (south is yaw 0), with the configured health.
        assertEquals(0.0f, boss.getYRot(), 0.01f);
        assertEquals(450.0f, boss.getHealth());
    }

    /** By day, under a roof, with a block in the space, with a rite near: each told, nothing started, the lure kept. */
    @Test
    void lureRefusals() {
        Arena day = new Arena(game, false);
        assertRefused(day, new BlockPos(0, Arena.FLOOR_Y, 0), "daytime");

        Arena night = new Arena(game, true);
        // A roof above the 6-high space hides the sky.
        night.level.setBlockAndUpdate(new BlockPos(10, Arena.FLOOR_Y + 10, 10), Blocks.STONE.defaultBlockState());
        assertRefused(night, new BlockPos(10, Arena.FLOOR_Y, 10), "no_sky");
        // A block at the space's top corner, off the column above the clicked block.
        night.level.setBlockAndUpdate(new BlockPos(-7, Arena.FLOOR_Y + 6, -7), Blocks.STONE.defaultBlockState());
        assertRefused(night, new BlockPos(-10, Arena.FLOOR_Y, -10), "space");
        // A first rite started, the second one 20 blocks off is refused.
        ServerPlayer first = night.player("first", 0, -18, 0);
        first.setItemInHand(MAIN_HAND, new ItemStack(Stiltmother.BROOD_LURE.get()));
        assertEquals(InteractionResult.SUCCESS_SERVER, lure(first, new BlockPos(0, Arena.FLOOR_Y, -10)));
        night.level.setBlockAndUpdate(new BlockPos(-7, Arena.FLOOR_Y + 6, -7), Blocks.AIR.defaultBlockState());
        List<StiltmotherRitual> before = night.all(StiltmotherRitual.class);
        assertRefused(night, new BlockPos(0, Arena.FLOOR_Y, 10), "already");
        assertEquals(before, night.all(StiltmotherRitual.class));
    }

    private static void assertRefused(Arena arena, BlockPos ground, String problem) {
        int rites = arena.all(StiltmotherRitual.class).size();
        ServerPlayer player = arena.player("summoner", ground.getX(), ground.getZ() + 5, 180);
        player.setItemInHand(MAIN_HAND, new ItemStack(Stiltmother.BROOD_LURE.get()));
        assertEquals(InteractionResult.FAIL, lure(player, ground), problem);
        assertEquals("message.forsaken_bosses.lure." + problem, told(player));
        assertEquals(1, player.getMainHandItem().getCount());
        assertEquals(rites, arena.all(StiltmotherRitual.class).size());
        assertTrue(arena.all(StiltmotherEntity.class).isEmpty());
    }

    /** The player uses the lure in the main hand on the top of the block, through the server's game mode. */
    private static InteractionResult lure(ServerPlayer player, BlockPos ground) {
        return player.gameMode.useItemOn(player, player.level(), player.getMainHandItem(), MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(ground).add(0, 0.5, 0), Direction.UP, ground));
    }

    /** The key of the last overlay message, which must have a translation. */
    private static String told(ServerPlayer player) {
        String key = ((TranslatableContents) player.getOverlayMessage().getContents()).getKey();
        assertTrue(Language.getInstance().has(key), key);
        return key;
    }
}
