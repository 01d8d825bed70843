/*
 * The Hunger Effigy as a player holds it up: at night in a forest or taiga it plants the Hunger
 * Rite two blocks ahead, whose whisper and closing circle end with the Pale Hunger arriving behind
 * the summoner, hunting them, in a fall of Darkness. Then the places it refuses, each told to the
 * player with nothing planted.
 */
package dev.talvilor.palehunger;

import static dev.talvilor.Site.told;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talvilor.Site;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class HungerEffigyTest {

    @Test
    void effigyCallsThePaleHunger() {
        Site forest = night("taiga", 20);
        ServerPlayer player = holding(forest);

        assertEquals(InteractionResult.CONSUME, forest.use(player));
        forest.tick(39);
        assertTrue(forest.all(HungerRite.class).isEmpty());
        forest.tick(1);
        HungerRite rite = forest.only(HungerRite.class);
        // On the floor two blocks out where the player looks (+z).
        assertEquals(new Vec3(0.5, 64, 2.5), rite.position());
        assertEquals("message.forsaken_bosses.hunger_effigy.started", told(player));
        assertTrue(player.getMainHandItem().isEmpty());

        forest.tick(81);
        assertEquals("message.forsaken_bosses.pale_hunger.whisper.0", told(player));
        assertTrue(forest.all(PaleHungerEntity.class).isEmpty());
        forest.tick(90);
        assertTrue(rite.isRemoved());
        PaleHungerEntity hunger = forest.only(PaleHungerEntity.class);
        // Twelve blocks straight behind the player, facing them.
        assertEquals(new Vec3(0.5, 64, -11.5), hunger.position());
        assertEquals(0, hunger.getYRot(), 0.01);
        assertSame(player, hunger.getTarget());
        assertTrue(player.hasEffect(MobEffects.DARKNESS));
    }

    /** By day, outside a forest, with no floor ahead, or with a Hunger about: told why, nothing planted, the effigy kept. */
    @Test
    void effigyRefusals() {
        assertRefused(Forest.of("dark_forest", 20), "not_night");
        assertRefused(night("plains", 20), "not_forest");
        // Boxed in on a single block: two blocks ahead, from three below to three above, is all wall.
        assertRefused(night("dark_forest", 0), "cramped");
        Site haunted = night("dark_forest", 20);
        haunted.still(PaleHunger.PALE_HUNGER.get(), 80.5, 1, 80.5);
        assertRefused(haunted, "already");

        // Taken at first, then a Hunger comes while it is held up: refused at the end of the hold.
        Site late = night("dark_forest", 20);
        ServerPlayer player = holding(late);
        assertEquals(InteractionResult.CONSUME, late.use(player));
        late.tick(20);
        late.still(PaleHunger.PALE_HUNGER.get(), 0.5, 1, 10.5);
        late.tick(20);
        assertEquals("message.forsaken_bosses.hunger_effigy.already", told(player));
        assertTrue(late.all(HungerRite.class).isEmpty());
        assertFalse(player.getMainHandItem().isEmpty());
    }

    private static void assertRefused(Site forest, String problem) {
        ServerPlayer player = holding(forest);
        assertEquals(InteractionResult.FAIL, forest.use(player), problem);
        assertEquals("message.forsaken_bosses.hunger_effigy." + problem, told(player));
        assertFalse(player.isUsingItem());
        forest.tick(41);
        assertTrue(forest.all(HungerRite.class).isEmpty(), problem);
        assertFalse(player.getMainHandItem().isEmpty());
    }

    /** The forest of the biome with its clock run on to night (day time 13000), before anything stands in it. */
    private static Site night(String biome, int radius) {
        Site forest = Forest.of(biome, radius);
        forest.tick(13000);
        return forest;
    }

    /** A survival player at the middle of the floor, facing +z, the effigy in hand. */
    private static ServerPlayer holding(Site forest) {
        ServerPlayer player = forest.player("summoner", 0, 0, 0, 0);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(PaleHunger.HUNGER_EFFIGY.get()));
        return player;
    }
}
