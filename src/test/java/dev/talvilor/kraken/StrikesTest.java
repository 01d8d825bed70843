/*
 * What the Fathom Kraken sends out, each as the fight sends it: a water bolt hurts and shoves the
 * first player on its path; a strike tentacle throws up whoever stands where it rises, then slams
 * down along its line; its ink cloud blinds survival players but not creative ones; and an air
 * pocket gives a player in the water air back.
 */
package dev.talvilor.kraken;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

class StrikesTest {

    @TempDir
    static Path gameDir;

    private static Launcher game;

    @BeforeAll
    static void start() {
        game = Launcher.start(gameDir, true);
    }

    @Test
    void waterBoltHurtsAndShoves() {
        Sea sea = new Sea(game, 10, 14);
        KrakenEntity kraken = sea.kraken(-6, 54, 0.5);
        kraken.setNoAi(true);
        ServerPlayer player = sea.player("target", 4.5, 54, 0.5, 90, 0);
        WaterBolt.shoot(sea.level, kraken, new Vec3(-1, 55, 0.5), new Vec3(0.95, 0, 0), 7f);
        for (int t = 0; t < 20 && player.getHealth() == 20f; t++) sea.tick(1);
        assertEquals(13f, player.getHealth());
        assertTrue(player.getDeltaMovement().x > 0.5, "shoved " + player.getDeltaMovement());
        assertTrue(sea.all(WaterBolt.class).isEmpty());
    }

    /**
     * Risen through a player it throws it up for half its damage; 25 ticks on it slams down along
     * its line for all of it.
     */
    @Test
    void tentacleRisesThenSlams() {
        Sea sea = new Sea(game, 10, 14).fill(-10, 55, -10, 10, Sea.SURFACE, 10, Blocks.STONE);
        KrakenEntity kraken = sea.kraken(-6, 63, -6);
        kraken.setNoAi(true);
        ServerPlayer above = sea.player("above", 0.5, 63, 0.5, 0, 0);
        ServerPlayer ahead = sea.player("ahead", 3.5, 63, 0.5, 0, 0);
        KrakenTentacle tentacle = KrakenTentacle.spawn(sea.level, kraken, new Vec3(0.5, 63, 0.5),
                new Vec3(6.5, 63, 0.5), 12f, false);
        sea.tick(25);
        assertEquals(20f, above.getHealth());
        sea.tick(1);
        assertEquals(14f, above.getHealth());
        assertTrue(above.getDeltaMovement().y > 0.5);
        assertEquals(20f, ahead.getHealth());
        sea.tick(25);
        assertEquals(8f, ahead.getHealth());
        assertTrue(ahead.getDeltaMovement().x < 0, "pushed back toward the base: " + ahead.getDeltaMovement());
        sea.tick(16);
        assertTrue(tentacle.isRemoved());
    }

    @Test
    void inkBlindsSurvivalPlayers() {
        Sea sea = new Sea(game, 10, 14);
        KrakenEntity kraken = sea.kraken(-6, 54, 0.5);
        kraken.setNoAi(true);
        ServerPlayer swimmer = sea.player("swimmer", 1.5, 55, 0.5, 0, 0);
        ServerPlayer builder = sea.player("builder", -0.5, 55, 0.5, 0, 0);
        builder.setGameMode(GameType.CREATIVE);
        InkCloud.spawn(sea.level, new Vec3(0.5, 56, 0.5), 5f, 170, true, kraken);
        sea.tick(5);
        assertTrue(swimmer.hasEffect(MobEffects.BLINDNESS));
        assertFalse(builder.hasEffect(MobEffects.BLINDNESS));
    }

    /** A pocket released beside a player out of breath gives it 150 air and is gone; one out of the water pops. */
    @Test
    void airPocketGivesAir() {
        Sea sea = new Sea(game, 10, 14);
        ServerPlayer diver = sea.player("diver", 0.5, 54, 0.5, 0, 0);
        diver.setAirSupply(-5);
        AirPocket.release(sea.level, new Vec3(0.5, 55, 0.5), 1);
        AirPocket.release(sea.level, new Vec3(5.5, Sea.SURFACE + 2, 5.5), 1);
        sea.tick(1);
        assertTrue(sea.all(AirPocket.class).isEmpty());
        assertTrue(diver.getAirSupply() >= 149, "air " + diver.getAirSupply());
    }
}
