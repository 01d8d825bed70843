/*
 * The Hunger Effigy as a player holds it up: at night in a forest it plants the Hunger Rite two
 * blocks ahead, whose whisper and closing circle end with the Pale Hunger arriving behind the
 * summoner, hunting them, in a fall of Darkness. Then the places it refuses, each told to the
 * player with nothing planted, and the spawn egg.
 */
package dev.talvilor.palehunger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

class HungerEffigyTest {

    @TempDir
    static Path gameDir;

    private static Launcher game;

    @BeforeAll
    static void start() {
        game = Launcher.start(gameDir, true);
    }

    @Test
    void effigyCallsThePaleHunger() {
        Forest forest = new Forest(game, "dark_forest", 20).night();
        ServerPlayer player = holding(forest);

        assertEquals(InteractionResult.CONSUME, holdUp(forest, player));
        forest.tick(39);
        assertTrue(forest.all(HungerRite.class).isEmpty());
        forest.tick(1);
        HungerRite rite = forest.all(HungerRite.class).getFirst();
        // On the floor two blocks out where the player looks (+z).
        assertEquals(new Vec3(0.5, 64, 2.5), rite.position());
        assertEquals("message.forsaken_bosses.hunger_effigy.started", told(player));
        assertTrue(player.getMainHandItem().isEmpty());

        forest.tick(81);
        assertEquals("message.forsaken_bosses.pale_hunger.whisper.0", told(player));
        assertTrue(forest.all(PaleHungerEntity.class).isEmpty());
        forest.tick(90);
        assertTrue(rite.isRemoved());
        PaleHungerEntity hunger = forest.all(PaleHungerEntity.class).getFirst();
        // Twelve blocks straight behind the player, facing them.
        assertEquals(new Vec3(0.5, 64, -11.5), hunger.position());
        assertEquals(0, hunger.getYRot(), 0.01);
        assertSame(player, hunger.getTarget());
        assertTrue(player.hasEffect(MobEffects.DARKNESS));
    }

    /** By day, outside a forest, with no floor ahead, or with a Hunger about: told why, nothing planted, the effigy kept. */
    @Test
    void effigyRefusals() {
        assertRefused(new Forest(game, "dark_forest", 20), "not_night");
        assertRefused(new Forest(game, "plains", 20).night(), "not_forest");
        // Boxed in on a single block: two blocks ahead, from three below to three above, is all wall.
        assertRefused(new Forest(game, "dark_forest", 0).night(), "cramped");
        Forest haunted = new Forest(game, "dark_forest", 20).night();
        standing(haunted, 80.5, 80.5);
        assertRefused(haunted, "already");

        // Taken at first, then a Hunger comes while it is held up: refused at the end of the hold.
        Forest late = new Forest(game, "dark_forest", 20).night();
        ServerPlayer player = holding(late);
        assertEquals(InteractionResult.CONSUME, holdUp(late, player));
        late.tick(20);
        standing(late, 0.5, 10.5);
        late.tick(20);
        assertEquals("message.forsaken_bosses.hunger_effigy.already", told(player));
        assertTrue(late.all(HungerRite.class).isEmpty());
        assertFalse(player.getMainHandItem().isEmpty());
    }

    @Test
    void spawnEggHatchesTheHunger() {
        Forest forest = new Forest(game, "plains", 20);
        ServerPlayer player = forest.player("hatcher", 0.5, 0.5, 0);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(PaleHunger.PALE_HUNGER_SPAWN_EGG.get()));
        BlockPos ground = new BlockPos(0, Forest.FLOOR, 8);
        player.gameMode.useItemOn(player, forest.level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(ground).add(0, 0.5, 0), Direction.UP, ground));
        assertEquals(new Vec3(0.5, 64, 8.5), forest.all(PaleHungerEntity.class).getFirst().position());
    }

    private static void assertRefused(Forest forest, String problem) {
        ServerPlayer player = holding(forest);
        assertEquals(InteractionResult.FAIL, holdUp(forest, player), problem);
        assertEquals("message.forsaken_bosses.hunger_effigy." + problem, told(player));
        assertFalse(player.isUsingItem());
        forest.tick(41);
        assertTrue(forest.all(HungerRite.class).isEmpty(), problem);
        assertFalse(player.getMainHandItem().isEmpty());
    }

    /** A Hunger without AI standing at x, z. */
    private static void standing(Forest forest, double x, double z) {
        PaleHungerEntity hunger = PaleHunger.PALE_HUNGER.get().create(forest.level, EntitySpawnReason.TRIGGERED);
        hunger.snapTo(x, 64, z, 0, 0);
        hunger.setNoAi(true);
        forest.level.addFreshEntity(hunger);
    }

    /** A survival player at the middle of the floor, facing +z, the effigy in hand. */
    private static ServerPlayer holding(Forest forest) {
        ServerPlayer player = forest.player("summoner", 0.5, 0.5, 0);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(PaleHunger.HUNGER_EFFIGY.get()));
        return player;
    }

    private static InteractionResult holdUp(Forest forest, ServerPlayer player) {
        return player.gameMode.useItem(player, forest.level, player.getMainHandItem(), InteractionHand.MAIN_HAND);
    }

    private static String told(ServerPlayer player) {
        return ((TranslatableContents) player.getOverlayMessage().getContents()).getKey();
    }
}
