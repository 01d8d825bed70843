/*
 * The Frostbound Crown as a player uses it: held two seconds on snowy open ground it starts the
 * Frost Rite eight blocks ahead, and the rite ends by raising the Frost Lord there, set on his
 * summoner. Then the places the crown refuses, each told to the player, with nothing started.
 */
package dev.talvilor.frostlord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talvilor.Site;

import java.util.List;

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

class FrostboundCrownTest {

    /** Snowy plains, cold enough to snow (temperature 0). */
    private static final Holder<Biome> SNOWY = new Holder.Reference<>(Biomes.SNOWY_PLAINS, new Biome(0.0f));

    /** Stone under the player and 8 blocks ahead (+z), open above; snowy unless asked otherwise. */
    private static Site ground(boolean snowy) {
        Site site = new Site().fill(-6, -2, -3, 6, 0, 14, Blocks.STONE);
        if (snowy) site.level.fillBiome(site.origin.offset(-6, -2, -3), site.origin.offset(6, 20, 14), SNOWY);
        return site;
    }

    @Test
    void crownRaisesTheFrostLord() {
        Site site = ground(true);
        ServerPlayer player = site.player("summoner", 0, 0, 0, 0);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FrostLord.FROSTBOUND_CROWN.get()));

        assertEquals(InteractionResult.CONSUME, site.use(player));
        site.tick(40);
        List<FrostRite> rites = site.all(FrostRite.class);
        assertEquals(1, rites.size());
        assertEquals(Vec3.atCenterOf(site.origin.offset(0, 1, 8)).subtract(0, 0.5, 0), rites.getFirst().position());
        assertEquals("message.forsaken_bosses.frostbound_crown.started", Site.told(player));
        assertTrue(player.getMainHandItem().isEmpty());

        site.tick(170);
        assertFalse(rites.getFirst().isRemoved());
        site.tick(1);
        assertTrue(rites.getFirst().isRemoved());
        List<FrostLordEntity> lords = site.all(FrostLordEntity.class);
        assertEquals(1, lords.size());
        FrostLordEntity lord = lords.getFirst();
        assertEquals(rites.getFirst().position(), lord.position());
        assertSame(player, lord.getTarget());
        // He faces his summoner, due north of him (-z): yaw 180.
        assertEquals(180.0f, Math.abs(lord.getYRot()), 0.01f);
        site.clear();
    }

    /**
     * Not cold, no sky over the player, no room ahead, a Lord already near: each is told, and
     * nothing starts. The checks run again when the two seconds are up: a roof built meanwhile
     * stops the rite and the crown is kept.
     */
    @Test
    void crownRefusals() {
        assertRefused(ground(false), "not_cold");
        assertRefused(ground(true).fill(-1, 3, -1, 1, 3, 1, Blocks.GLASS), "no_sky");
        assertRefused(ground(true).fill(2, 5, 10, 2, 5, 10, Blocks.STONE), "cramped");
        Site taken = ground(true);
        taken.still(FrostLord.FROST_LORD.get(), 60.5, 1, 60.5);
        assertRefused(taken, "already");

        Site roofed = ground(true);
        ServerPlayer player = roofed.player("summoner", 0, 0, 0, 0);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FrostLord.FROSTBOUND_CROWN.get()));
        assertEquals(InteractionResult.CONSUME, roofed.use(player));
        roofed.fill(-1, 3, -1, 1, 3, 1, Blocks.GLASS).tick(40);
        assertEquals("message.forsaken_bosses.frostbound_crown.no_sky", Site.told(player));
        assertTrue(roofed.all(FrostRite.class).isEmpty());
        assertEquals(1, player.getMainHandItem().getCount());
        roofed.clear();
    }

    private static void assertRefused(Site site, String problem) {
        ServerPlayer player = site.player("summoner", 0, 0, 0, 0);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FrostLord.FROSTBOUND_CROWN.get()));
        assertEquals(InteractionResult.FAIL, site.use(player), problem);
        assertEquals("message.forsaken_bosses.frostbound_crown." + problem, Site.told(player));
        assertFalse(player.isUsingItem());
        site.tick(1);
        assertTrue(site.all(FrostRite.class).isEmpty(), problem);
        assertEquals(1, player.getMainHandItem().getCount());
        site.clear();
    }
}
