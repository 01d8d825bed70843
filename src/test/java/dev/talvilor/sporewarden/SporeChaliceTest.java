/*
 * The Spore Chalice as a player pours it: held two seconds in a mushroom biome, facing open
 * ground, it starts the Spore Rite six blocks ahead, and the rite ends by raising the Spore Warden
 * there, set on its summoner and throwing them back. Then the places the chalice refuses, each told to the player, with
 * nothing started.
 */
package dev.talvilor.sporewarden;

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

class SporeChaliceTest {

    private static final Holder<Biome> MUSHROOM_FIELDS = new Holder.Reference<>(Biomes.MUSHROOM_FIELDS, new Biome(0.9f));

    /** Stone under the player and 10 blocks ahead of them (+z), open above, in mushroom fields or plains. */
    private static Site ground(boolean mushroom) {
        Site site = new Site().fill(-6, -3, -4, 6, 0, 12, Blocks.STONE);
        if (mushroom) site.level.fillBiome(site.origin.offset(-8, -4, -6), site.origin.offset(8, 20, 14), MUSHROOM_FIELDS);
        return site;
    }

    @Test
    void chaliceRaisesTheWarden() {
        Site site = ground(true);
        ServerPlayer player = site.player("pourer", 0, 0, 0, 0);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SporeWarden.SPORE_CHALICE.get()));

        assertEquals(InteractionResult.CONSUME, site.use(player));
        site.tick(40);
        List<SporeRite> rites = site.all(SporeRite.class);
        assertEquals(1, rites.size());
        assertEquals(spot(site), rites.getFirst().position());
        assertEquals("message.forsaken_bosses.spore_chalice.started", Site.told(player));
        assertTrue(player.getMainHandItem().isEmpty());
        // Three rings of harmless root spikes rise round it as it plays out.
        site.tick(22);
        assertEquals(5, site.all(RootSnare.class).size());

        site.tick(99);
        assertTrue(rites.getFirst().isRemoved());
        List<SporeWardenEntity> wardens = site.all(SporeWardenEntity.class);
        assertEquals(1, wardens.size());
        SporeWardenEntity warden = wardens.getFirst();
        assertSame(player, warden.getTarget());
        assertEquals(spot(site), warden.position());
        // It faces its summoner (yaw 180 looks toward -z), who is thrown back from it.
        assertEquals(180, Math.abs(warden.getYRot()), 1e-3);
        site.tick(2);
        assertTrue(player.getZ() < site.origin.getZ() - 1, "not thrown back: " + player.position());
        site.clear();
    }

    /** Plains, a roof over the spot, no room above it, no ground ahead, a warden already near: each is told, and nothing starts. */
    @Test
    void chaliceRefusals() {
        assertRefused(ground(false), "not_mushroom");
        assertRefused(ground(true).fill(-1, 12, 5, 1, 12, 7, Blocks.STONE), "not_open_sky");
        assertRefused(ground(true).fill(2, 4, 6, 2, 4, 6, Blocks.STONE), "cramped");
        assertRefused(ground(true).fill(-6, -3, 2, 6, 0, 12, Blocks.AIR), "cramped");
        Site taken = ground(true);
        taken.still(SporeWarden.SPORE_WARDEN.get(), 90.5, 1.5, 0.5);
        assertRefused(taken, "already");
    }

    private static void assertRefused(Site site, String problem) {
        ServerPlayer player = site.player("pourer", 0, 0, 0, 0);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SporeWarden.SPORE_CHALICE.get()));
        assertEquals(InteractionResult.FAIL, site.use(player), problem);
        assertEquals("message.forsaken_bosses.spore_chalice." + problem, Site.told(player));
        assertFalse(player.isUsingItem());
        site.tick(41);
        assertTrue(site.all(SporeRite.class).isEmpty(), problem);
        assertFalse(player.getMainHandItem().isEmpty());
        site.clear();
    }

    /** Where the rite stands: on the ground six blocks ahead of the player, at the block's centre. */
    private static Vec3 spot(Site site) {
        return Vec3.atCenterOf(site.origin.offset(0, 1, 6)).subtract(0, 0.5, 0);
    }
}
