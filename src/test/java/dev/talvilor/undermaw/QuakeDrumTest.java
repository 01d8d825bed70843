/*
 * The Quake Drum as a player plays it: held three seconds facing natural ground it starts the
 * Quake Rite there, and the rite ends by raising the Undermaw under it, set on its summoner. Then
 * the places the drum refuses, each told to the player, with nothing started.
 */
package dev.talvilor.undermaw;

import dev.talvilor.Site;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class QuakeDrumTest {

    /** Stone 5 deep under the player and 8 blocks ahead of them (+z), open above. */
    private static Site naturalGround() {
        return new Site().fill(-6, -4, -3, 6, 0, 14, Blocks.STONE);
    }

    @Test
    void drumRaisesTheUndermaw() {
        Site site = naturalGround();
        ServerPlayer player = site.player("drummer", 0, 0, 0, 0);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Undermaw.QUAKE_DRUM.get()));

        assertEquals(InteractionResult.CONSUME, site.use(player));
        site.tick(60);
        List<QuakeRite> rites = site.all(QuakeRite.class);
        assertEquals(1, rites.size());
        assertEquals(Vec3.atCenterOf(site.origin.offset(0, 1, 8)).subtract(0, 0.5, 0), rites.getFirst().position());
        assertEquals("message.forsaken_bosses.quake_drum.started", Site.told(player));
        assertTrue(player.getMainHandItem().isEmpty());

        site.tick(171);
        assertTrue(rites.getFirst().isRemoved());
        List<UndermawEntity> worms = site.all(UndermawEntity.class);
        assertEquals(1, worms.size());
        UndermawEntity worm = worms.getFirst();
        assertSame(player, worm.getTarget());
        assertEquals(UndermawEntity.Action.EMERGE, worm.getAction());
        // It bursts out of the stone under the rite and rears over it.
        site.tick(20);
        assertFalse(worm.isHeadBuried());
        assertTrue(worm.head().y > site.origin.getY() + 8, "head at " + worm.head());
        site.clear();
    }

    /** No sky over the player, unnatural ground, no room above it, a rite already near: each is told, and nothing starts. */
    @Test
    void drumRefusals() {
        Site roofed = naturalGround().fill(-1, 3, -1, 1, 3, 1, Blocks.GLASS);
        assertRefused(roofed, "no_sky");
        assertRefused(new Site().fill(-6, -4, -3, 6, 0, 14, Blocks.GLASS), "ground");
        assertRefused(naturalGround().fill(2, 3, 10, 2, 3, 10, Blocks.STONE), "cramped");
        Site taken = naturalGround();
        QuakeRite rite = taken.spawn(Undermaw.RITE.get(), 60.5, 1.5, 60.5);
        assertRefused(taken, "already");
        rite.discard();
    }

    private static void assertRefused(Site site, String problem) {
        int rites = site.all(QuakeRite.class).size();
        ServerPlayer player = site.player("drummer", 0, 0, 0, 0);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Undermaw.QUAKE_DRUM.get()));
        assertEquals(InteractionResult.FAIL, site.use(player), problem);
        assertEquals("message.forsaken_bosses.quake_drum." + problem, Site.told(player));
        assertFalse(player.isUsingItem());
        site.tick(1);
        assertEquals(rites, site.all(QuakeRite.class).size(), problem);
        site.clear();
    }
}
