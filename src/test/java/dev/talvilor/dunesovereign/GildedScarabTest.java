/*
 * The Gilded Scarab as a player channels it: held two seconds in the desert, facing open ground,
 * it starts the Dune Rite six blocks ahead, which ends six seconds later with the Dune Sovereign
 * arriving there, set on its summoner. Then the places the scarab refuses, each told to the player
 * with nothing started.
 */
package dev.talvilor.dunesovereign;

import dev.talvilor.Site;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class GildedScarabTest {

    /** Sand under the player and 10 blocks ahead (+z), the whole stretch a desert. */
    static Site desert() {
        Site site = new Site().fill(-8, -2, -8, 8, 0, 16, Blocks.SAND);
        site.level.fillBiome(site.origin.offset(-40, -20, -40), site.origin.offset(40, 40, 40),
                new Holder.Reference<>(Biomes.DESERT, new Biome(2.0f)));
        return site;
    }

    @Test
    void scarabCallsTheSovereign() {
        Site site = desert();
        ServerPlayer player = site.player("caller", 0, 0, 0, 0);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(DuneSovereign.GILDED_SCARAB.get()));
        assertEquals(InteractionResult.CONSUME, site.use(player));
        site.tick(39);
        assertTrue(site.all(DuneRite.class).isEmpty());
        site.tick(1);
        DuneRite rite = site.all(DuneRite.class).getFirst();
        assertEquals(Vec3.atCenterOf(site.origin.offset(0, 1, 6)).subtract(0, 0.5, 0), rite.position());
        assertEquals("message.forsaken_bosses.gilded_scarab.started", Site.told(player));
        assertTrue(player.getMainHandItem().isEmpty());

        site.tick(120);
        assertTrue(site.all(DuneSovereignEntity.class).isEmpty());
        site.tick(1);
        assertTrue(rite.isRemoved());
        DuneSovereignEntity boss = site.all(DuneSovereignEntity.class).getFirst();
        assertEquals(rite.position(), boss.position());
        // It faces its summoner, due -z of it, and hunts them.
        assertEquals(180, Math.abs(boss.getYRot()), 1e-3);
        assertSame(player, boss.getTarget());
        site.clear();
    }

    /**
     * Outside the desert, with no ground ahead, under a roof, with a rite already near: each told,
     * nothing started and the scarab kept. A Sovereign that arrives during the channel is told
     * when the channel ends.
     */
    @Test
    void scarabRefusals() {
        assertRefused(new Site().fill(-8, -2, -8, 8, 0, 16, Blocks.SAND), "not_desert");
        assertRefused(desert().fill(-2, -2, 3, 2, 0, 16, Blocks.AIR), "cramped");
        assertRefused(desert().fill(0, 20, 6, 0, 20, 6, Blocks.STONE), "not_open_sky");
        Site taken = desert();
        taken.spawn(DuneSovereign.RITE.get(), 80.5, 1.5, 0.5);
        assertRefused(taken, "already");

        Site late = desert();
        ServerPlayer player = late.player("caller", 0, 0, 0, 0);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(DuneSovereign.GILDED_SCARAB.get()));
        assertEquals(InteractionResult.CONSUME, late.use(player));
        late.still(DuneSovereign.DUNE_SOVEREIGN.get(), 60.5, 1, 0.5);
        late.tick(40);
        assertEquals("message.forsaken_bosses.gilded_scarab.already", Site.told(player));
        assertEquals(DuneSovereign.GILDED_SCARAB.get(), player.getMainHandItem().getItem());
        assertTrue(late.all(DuneRite.class).isEmpty());
        late.clear();
    }

    private static void assertRefused(Site site, String problem) {
        int rites = site.all(DuneRite.class).size();
        ServerPlayer player = site.player("caller", 0, 0, 0, 0);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(DuneSovereign.GILDED_SCARAB.get()));
        assertEquals(InteractionResult.FAIL, site.use(player), problem);
        assertEquals("message.forsaken_bosses.gilded_scarab." + problem, Site.told(player));
        assertFalse(player.isUsingItem(), problem);
        site.tick(41);
        assertEquals(DuneSovereign.GILDED_SCARAB.get(), player.getMainHandItem().getItem(), problem);
        assertEquals(rites, site.all(DuneRite.class).size(), problem);
        site.clear();
    }
}
