/*
 * The Carrion Bundle as a player lays it: on high, open ground by day it starts the rite, which
 * ends six seconds later with the Carrion Condor flying in at its summoner. Then the places the
 * bundle refuses, each told to the player, with the bundle kept and nothing started.
 */
package dev.talvilor.condor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import dev.talvilor.Site;

class CarrionBundleTest {

    @Test
    void bundleCallsTheCondor() {
        Site arena = Arena.floor(99, 8);
        ServerPlayer player = Arena.holding(arena, 0, -3, Condor.CARRION_BUNDLE.get());
        assertEquals(InteractionResult.SUCCESS_SERVER, arena.useOn(player, 0, 0, 0));
        assertEquals("message.forsaken_bosses.carrion_bundle.started", Site.told(player));
        assertTrue(player.getMainHandItem().isEmpty());
        CondorRite rite = arena.only(CondorRite.class);
        assertEquals(new Vec3(0.5, 100, 0.5), rite.position());

        // The condor arrives on the rite's 121st tick, 40 blocks out and 25 up, flying at the rite.
        arena.tick(120);
        assertTrue(arena.all(CondorEntity.class).isEmpty());
        arena.tick(1);
        assertTrue(rite.isRemoved());
        CondorEntity condor = arena.only(CondorEntity.class);
        Vec3 offset = condor.position().subtract(rite.position());
        assertEquals(40, offset.horizontalDistance(), 1e-6);
        assertEquals(25, offset.y, 1e-6);
        assertTrue(condor.getDeltaMovement().dot(offset) < 0);
        assertSame(player, condor.getTarget());
    }

    /** Too low, under a roof, at night, without room, near a rite: each refused with its reason. */
    @Test
    void bundleRefusals() {
        refused(88, arena -> { }, "low");
        refused(99, arena -> arena.fill(0, 21, 0, 0, 21, 0, Blocks.STONE), "no_sky");
        refused(99, arena -> arena.tick(13000), "night");
        refused(99, arena -> arena.fill(4, 6, -4, 4, 6, -4, Blocks.STONE), "space");
        refused(99, arena -> {
            CondorRite rite = new CondorRite(Condor.RITE.get(), arena.level);
            rite.setPos(60.5, 100, 0.5);
            arena.level.addFreshEntity(rite);
        }, "already");
    }

    private static void refused(int floor, Consumer<Site> setting, String problem) {
        Site arena = Arena.floor(floor, 8);
        setting.accept(arena);
        ServerPlayer player = Arena.holding(arena, 0, -3, Condor.CARRION_BUNDLE.get());
        int rites = arena.all(CondorRite.class).size();
        assertEquals(InteractionResult.FAIL, arena.useOn(player, 0, 0, 0), problem);
        assertEquals("message.forsaken_bosses.carrion_bundle." + problem, Site.told(player));
        assertEquals(Condor.CARRION_BUNDLE.get(), player.getMainHandItem().getItem());
        assertEquals(rites, arena.all(CondorRite.class).size(), problem);
    }
}
