/*
 * The Abyssal Conch as a player blows it: held two seconds in deep open ocean it starts the
 * Kraken's rite at the surface, and the rite ends by raising the Fathom Kraken from below, set on
 * its summoner. Then the places the conch refuses, each told to the player, with nothing started.
 */
package dev.talvilor.kraken;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import dev.talvilor.Site;

import standin.Launcher;

class ConchTest {

    private static final Launcher game = Site.game();

    @Test
    void conchRaisesTheKraken() {
        Site sea = Sea.of(10, 22);
        ServerPlayer player = blower(sea, 62);
        assertEquals(InteractionResult.CONSUME, sea.use(player));
        sea.tick(40);
        List<KrakenRite> rites = sea.all(KrakenRite.class);
        assertEquals(1, rites.size());
        assertEquals(new Vec3(0.5, Sea.SURFACE + 0.9, 0.5), rites.getFirst().position());
        assertEquals("message.forsaken_bosses.abyssal_conch.started", Site.told(player));
        assertTrue(player.getMainHandItem().isEmpty());
        assertTrue(player.getCooldowns().isOnCooldown(new ItemStack(Kraken.ABYSSAL_CONCH.get())));

        // A harmless tentacle breaks the surface 5 blocks out at rite tick 130.
        sea.tick(131);
        KrakenTentacle tentacle = sea.all(KrakenTentacle.class).getFirst();
        assertEquals(5.0, tentacle.position().subtract(rites.getFirst().position()).horizontalDistance(), 1e-6);
        assertTrue(sea.all(KrakenEntity.class).isEmpty());

        // At tick 170 the kraken comes up 16 blocks under the rite (the water is 22 deep), on its summoner.
        sea.tick(40);
        assertTrue(rites.getFirst().isRemoved());
        KrakenEntity kraken = sea.all(KrakenEntity.class).getFirst();
        assertEquals(46.0, kraken.getY());
        assertSame(player, kraken.getTarget());
        double from = kraken.getY();
        sea.tick(20);
        assertEquals(KrakenEntity.Action.RISE, kraken.getAction());
        assertTrue(kraken.getY() > from + 2, "rose to " + kraken.getY());
    }

    /** Land, no water below, shallow water, a narrow pool, a kraken near: each is told, and nothing starts. */
    @Test
    void conchRefusals() {
        assertRefused(Sea.biome(Sea.of(10, 22), 10, "plains"), 62, "not_ocean");
        assertRefused(Sea.of(10, 22), 67, "no_water");
        assertRefused(Sea.of(10, 10), 62, "shallow");
        assertRefused(Sea.of(5, 22), 62, "narrow");
        Site taken = Sea.of(10, 22);
        taken.spawn(Kraken.KRAKEN.get(), 0.5, 45, 0.5).setNoAi(true);
        assertRefused(taken, 62, "already");
    }

    /** The checks run again when the blowing ends: a kraken come near meanwhile stops the rite. */
    @Test
    void conchRechecksWhenBlown() {
        Site sea = Sea.of(10, 22);
        ServerPlayer player = blower(sea, 62);
        assertEquals(InteractionResult.CONSUME, sea.use(player));
        sea.tick(20);
        sea.spawn(Kraken.KRAKEN.get(), 0.5, 45, 0.5).setNoAi(true);
        sea.tick(20);
        assertEquals("message.forsaken_bosses.abyssal_conch.already", Site.told(player));
        assertTrue(sea.all(KrakenRite.class).isEmpty());
        assertEquals(Kraken.ABYSSAL_CONCH.get(), player.getMainHandItem().getItem());
    }

    private static void assertRefused(Site sea, int feet, String problem) {
        ServerPlayer player = blower(sea, feet);
        assertEquals(InteractionResult.FAIL, sea.use(player), problem);
        assertEquals("message.forsaken_bosses.abyssal_conch." + problem, Site.told(player));
        assertFalse(player.isUsingItem());
        sea.tick(41);
        assertTrue(sea.all(KrakenRite.class).isEmpty(), problem);
    }

    /** A survival player holding a conch, its feet at the height over the sea's centre. */
    private static ServerPlayer blower(Site sea, int feet) {
        ServerPlayer player = sea.player("blower", 0.5, feet, 0.5, 0, 0);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Kraken.ABYSSAL_CONCH.get()));
        return player;
    }
}
