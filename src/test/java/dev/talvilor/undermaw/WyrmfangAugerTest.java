/*
 * The Wyrmfang Auger as a player holds it, with the numbers of the startup config: it drills down
 * through stone along the look, grinding what it passes; turned up it breaks out, throwing the
 * player clear in a burst that hurts what stands near, and the landing does the player no harm.
 * Then the ways a dive ends: nothing to drill into, undiggable rock and the dive's length, and
 * letting go while buried, after which the walls do the player no harm for a while.
 */
package dev.talvilor.undermaw;

import dev.talvilor.Site;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talvilor.TalviLorConfig;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Husk;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class WyrmfangAugerTest {

    /** A player on the site's floor, looking the way given, drill in hand and in use. */
    private static ServerPlayer driller(Site site, float pitch) {
        ServerPlayer player = site.player("driller", 0, 0, 0, pitch);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Undermaw.WYRMFANG_AUGER.get()));
        assertEquals(InteractionResult.CONSUME, site.use(player));
        return player;
    }

    /** A husk without AI or armour at the offset from the site's origin. */
    private static Husk husk(Site site, double x, double y, double z) {
        Husk husk = site.still(EntityTypes.HUSK, x, y, z);
        husk.setNoGravity(true);
        husk.getAttribute(Attributes.ARMOR).setBaseValue(0);
        return husk;
    }

    @Test
    void drillsGrindsAndBurstsOut() {
        Site site = new Site().fill(-10, -12, -10, 10, 0, 10, Blocks.STONE);
        Husk buried = husk(site, 1.5, -4, 0.5);
        Husk standing = husk(site, 2.5, 1, 0.5);
        ServerPlayer player = driller(site, 90);
        ItemStack auger = player.getMainHandItem();
        site.tick(12);
        assertTrue(player.getY() < site.origin.getY() - 8, "at " + player.position());
        float grind = (float) TalviLorConfig.AUGER_GRIND_DAMAGE.getAsDouble();
        assertEquals(20 - grind, buried.getHealth());

        player.setXRot(-90);
        for (int i = 0; i < 30 && player.isUsingItem(); i++) site.tick(1);
        assertFalse(player.isUsingItem());
        assertTrue(player.getY() > site.origin.getY() + 1 && player.getDeltaMovement().y > 0.5);
        assertEquals(20 - grind * 2, buried.getHealth());
        assertEquals(20 - (float) TalviLorConfig.AUGER_BURST_DAMAGE.getAsDouble(), standing.getHealth());
        // One point a tenth of the dive, two for the burst.
        assertEquals(2 + 2, auger.getDamageValue());
        assertTrue(player.getCooldowns().isOnCooldown(auger));

        site.tick(30);
        assertTrue(player.onGround());
        assertEquals(20, player.getHealth());
        site.tick(TalviLorConfig.AUGER_COOLDOWN.getAsInt() - 30 - 1);
        assertFalse(player.getCooldowns().isOnCooldown(auger));
        site.clear();
    }

    /**
     * In open air with no ground ahead the dive gives up; stopped by undiggable rock it runs until
     * the dive's length and surfaces the player; let go while buried, it surfaces them at once.
     */
    @Test
    void diveEnds() {
        Site open = new Site();
        ServerPlayer floating = driller(open, 90);
        floating.setNoGravity(true);
        open.tick(31);
        assertFalse(floating.isUsingItem());
        open.clear();

        Site hard = new Site().fill(-3, -3, -3, 3, 0, 3, Blocks.STONE).fill(-3, -4, -3, 3, -4, 3, Blocks.OBSIDIAN);
        ServerPlayer stuck = driller(hard, 90);
        hard.tick(20);
        double depth = stuck.getY();
        hard.tick(20);
        assertEquals(depth, stuck.getY());
        assertTrue(stuck.isUsingItem());
        hard.tick(TalviLorConfig.AUGER_MAX_DIVE.getAsInt() - 40 + 1);
        assertFalse(stuck.isUsingItem());
        assertEquals(hard.origin.getY() + 1.5, stuck.getY(), 0.5);
        hard.clear();

        Site soft = new Site().fill(-3, -8, -3, 3, 0, 3, Blocks.STONE);
        ServerPlayer released = driller(soft, 90);
        soft.tick(6);
        assertTrue(released.getY() < soft.origin.getY() - 3);
        released.releaseUsingItem();
        assertEquals(soft.origin.getY() + 1.5, released.getY(), 0.5);
        // For four seconds after a dive, the walls it left the player in do not hurt them.
        assertFalse(released.hurtServer(soft.level, soft.level.damageSources().inWall(), 1));
        soft.tick(81);
        assertTrue(released.hurtServer(soft.level, soft.level.damageSources().inWall(), 1));
        soft.clear();
    }
}
