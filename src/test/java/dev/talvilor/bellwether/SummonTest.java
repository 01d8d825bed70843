/*
 * The Funeral Knell as a player rings it: on the middle of a 3x3 of bone blocks it starts the
 * ritual, which tolls for 75 ticks and then turns the bone to soul soil and raises the Bellwether,
 * facing its summoner. Then the places the knell refuses, each told to the player, with nothing
 * started.
 */
package dev.talvilor.bellwether;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talvilor.Site;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class SummonTest {

    @Test
    void knellRaisesTheBellwether() {
        Site site = floor().fill(-1, 0, -1, 1, 0, 1, Blocks.BONE_BLOCK);
        // The summoner stands 6 blocks east of the circle, looking at it.
        ServerPlayer player = site.player("summoner", 6, 0, 90, 0);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Bellwether.FUNERAL_KNELL.get()));

        assertEquals(InteractionResult.SUCCESS_SERVER, site.useOn(player, 0, 0, 0));
        assertEquals("message.forsaken_bosses.funeral_knell.started", Site.told(player));
        assertTrue(player.getMainHandItem().isEmpty());
        List<BellwetherRitual> rituals = site.all(BellwetherRitual.class);
        assertEquals(1, rituals.size());
        assertEquals(Vec3.atCenterOf(site.origin.above()).subtract(0, 0.5, 0), rituals.getFirst().position());

        // The rise comes on the ritual's 76th tick (t 75); until then the bone stays.
        site.tick(75);
        assertTrue(site.all(BellwetherEntity.class).isEmpty());
        assertTrue(site.level.getBlockState(site.origin).is(Blocks.BONE_BLOCK));
        site.tick(1);
        assertTrue(rituals.getFirst().isRemoved());
        List<BellwetherEntity> bosses = site.all(BellwetherEntity.class);
        assertEquals(1, bosses.size());
        BellwetherEntity boss = bosses.getFirst();
        for (BlockPos p : BlockPos.betweenClosed(site.origin.offset(-1, 0, -1), site.origin.offset(1, 0, 1))) {
            assertTrue(site.level.getBlockState(p).is(Blocks.SOUL_SOIL), p.toString());
        }
        // Facing the summoner (east is yaw -90), at full configured health, as the knell rang it up.
        assertEquals(-90.0f, boss.getYRot(), 0.01f);
        assertEquals(400.0f, boss.getHealth());
        // Its opening shockwave, radius 8, throws the summoner back unharmed.
        double x = player.getX();
        site.tick(14);
        assertTrue(player.getX() > x + 2, "thrown to " + player.getX());
        assertEquals(20.0f, player.getHealth());
        site.clear();
    }

    /** A broken circle, a blocked room, a boss or ritual already near: each is told, nothing starts. */
    @Test
    void knellRefusals() {
        Site site = floor().fill(-1, 0, -1, 1, 0, 1, Blocks.BONE_BLOCK).fill(1, 0, 1, 1, 0, 1, Blocks.STONE);
        ServerPlayer player = site.player("summoner", 6, 0, 90, 0);
        ItemStack knell = new ItemStack(Bellwether.FUNERAL_KNELL.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, knell);
        assertEquals(InteractionResult.FAIL, site.useOn(player, 0, 0, 0));
        assertEquals("message.forsaken_bosses.funeral_knell.circle", Site.told(player));

        // A block with collision in the corner of the 5x5x4 room; a flower there would not count.
        site.fill(1, 0, 1, 1, 0, 1, Blocks.BONE_BLOCK).fill(-2, 4, 2, -2, 4, 2, Blocks.STONE);
        assertEquals(InteractionResult.FAIL, site.useOn(player, 0, 0, 0));
        assertEquals("message.forsaken_bosses.funeral_knell.space", Site.told(player));

        site.fill(-2, 4, 2, -2, 4, 2, Blocks.AIR);
        BellwetherEntity boss = site.spawn(Bellwether.BELLWETHER.get(), -14.5, 1, -14.5);
        assertEquals(InteractionResult.FAIL, site.useOn(player, 0, 0, 0));
        assertEquals("message.forsaken_bosses.funeral_knell.already", Site.told(player));

        assertEquals(1, knell.getCount());
        assertTrue(site.all(BellwetherRitual.class).isEmpty());
        site.tick(80);
        assertEquals(List.of(boss), site.all(BellwetherEntity.class));
        assertTrue(site.level.getBlockState(site.origin).is(Blocks.BONE_BLOCK));
        site.clear();
    }

    /** A site with a stone floor from -20 to 20 each way, open above. */
    static Site floor() {
        return new Site().fill(-20, 0, -20, 20, 0, 20, Blocks.STONE);
    }
}
