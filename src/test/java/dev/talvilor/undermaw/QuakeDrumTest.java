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

import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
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

        assertEquals(InteractionResult.CONSUME, play(site, player));
        site.tick(60);
        List<QuakeRite> rites = near(site, QuakeRite.class);
        assertEquals(1, rites.size());
        assertEquals(Vec3.atCenterOf(site.origin.offset(0, 1, 8)).subtract(0, 0.5, 0), rites.getFirst().position());
        assertEquals("message.forsaken_bosses.quake_drum.started", told(player));
        assertTrue(player.getMainHandItem().isEmpty());

        site.tick(171);
        assertTrue(rites.getFirst().isRemoved());
        List<UndermawEntity> worms = near(site, UndermawEntity.class);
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
        QuakeRite rite = new QuakeRite(Undermaw.RITE.get(), taken.level);
        rite.setPos(Vec3.atCenterOf(taken.origin.offset(60, 1, 60)));
        taken.level.addFreshEntity(rite);
        assertRefused(taken, "already");
        rite.discard();
    }

    private static void assertRefused(Site site, String problem) {
        ServerPlayer player = site.player("drummer", 0, 0, 0, 0);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Undermaw.QUAKE_DRUM.get()));
        assertEquals(InteractionResult.FAIL, play(site, player), problem);
        assertEquals("message.forsaken_bosses.quake_drum." + problem, told(player));
        assertFalse(player.isUsingItem());
        site.tick(1);
        assertTrue(near(site, QuakeRite.class).isEmpty(), problem);
        site.clear();
    }

    private static InteractionResult play(Site site, ServerPlayer player) {
        return player.gameMode.useItem(player, site.level, player.getMainHandItem(), InteractionHand.MAIN_HAND);
    }

    private static String told(ServerPlayer player) {
        return ((TranslatableContents) player.getOverlayMessage().getContents()).getKey();
    }

    private static <T extends Entity> List<T> near(Site site, Class<T> type) {
        return site.level.getEntitiesOfClass(type, new AABB(site.origin).inflate(40));
    }
}
