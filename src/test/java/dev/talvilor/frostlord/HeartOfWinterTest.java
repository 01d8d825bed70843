/*
 * The Heart of Winter as a player uses it: let go at once, it sends a line of spikes along the
 * ground ahead; held a second first, it seals the foes around in ice and only chills a boss; held
 * in hand, it keeps off the frost and bites back at whoever strikes. Each with the startup
 * config's damage and cooldowns, and the wear the code gives.
 */
package dev.talvilor.frostlord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talvilor.Site;
import dev.talvilor.TalviLorConfig;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Husk;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class HeartOfWinterTest {

    /** A stone floor 31 wide, reaching 20 ahead (+z), open above. */
    private static Site field() {
        return new Site().fill(-15, -2, -15, 15, 0, 20, Blocks.STONE);
    }

    /** A survival player facing +z with the Heart in the main hand. */
    private static ServerPlayer holder(Site site, String name) {
        ServerPlayer player = site.player(name, 0, 0, 0, 0);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FrostLord.HEART_OF_WINTER.get()));
        return player;
    }

    /** A husk without AI standing on the block at the offset, with 1000 health. */
    private static Husk husk(Site site, int x, int z) {
        Husk husk = site.still(EntityTypes.HUSK, x + 0.5, 1, z + 0.5);
        husk.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
        husk.setHealth(1000);
        return husk;
    }

    /** Uses the Heart, holds it for the ticks and lets go. */
    private static void cast(Site site, ServerPlayer player, int ticks) {
        assertEquals(InteractionResult.CONSUME, site.use(player));
        site.tick(ticks);
        player.releaseUsingItem();
    }

    /**
     * A quick release raises ten spikes, one a tick, from 2 blocks ahead to 16.4: the husk 8 ahead
     * is speared once for the configured damage (armour takes its share), a second player on the
     * line is spared; the Heart wears by one and cools down for the configured ticks.
     */
    @Test
    void quickReleaseSendsTheRimeLine() {
        Site site = field();
        ServerPlayer player = holder(site, "caster");
        ServerPlayer friend = site.player("friend", 0, 5, 0, 0);
        Husk husk = husk(site, 0, 8);
        husk.getAttribute(Attributes.ARMOR).setBaseValue(0);
        cast(site, player, 5);
        // Released between ticks: the first two are due by the next tick's end.
        site.tick(1);
        assertEquals(2, site.all(FrostSpike.class).size());
        site.tick(8);
        assertEquals(10, site.all(FrostSpike.class).size());
        site.tick(21);
        assertEquals(1000 - TalviLorConfig.WINTER_SPIKE_DAMAGE.getAsDouble(), husk.getHealth(), 1e-4);
        assertEquals(friend.getMaxHealth(), friend.getHealth());
        ItemStack heart = player.getMainHandItem();
        assertEquals(1, heart.getDamageValue());
        int cooldown = TalviLorConfig.WINTER_LINE_COOLDOWN.getAsInt();
        assertTrue(player.getCooldowns().isOnCooldown(heart));
        site.tick(cooldown - 30 - 1);
        assertTrue(player.getCooldowns().isOnCooldown(heart));
        site.tick(1);
        assertFalse(player.getCooldowns().isOnCooldown(heart));
        site.clear();
    }

    /**
     * Held a second, the Heart's release seals each foe within 8 blocks in ice, but only chills a
     * boss (the Frost Lord also shrugs off its slowness); a husk 9 blocks off is left. The grasp
     * wears it by three and cools down for the configured ticks.
     */
    @Test
    void heldReleaseGraspsTheFoesAround() {
        Site site = field();
        ServerPlayer player = holder(site, "caster");
        Husk near = husk(site, 3, 4);
        Husk far = husk(site, -9, 0);
        FrostLordEntity lord = site.still(FrostLord.FROST_LORD.get(), 0.5, 1, -6.5);
        cast(site, player, 20);
        List<IceTomb> tombs = site.all(IceTomb.class);
        assertEquals(List.of(near), tombs.stream().map(IceTomb::victim).toList());
        assertTrue(lord.isFullyFrozen());
        assertFalse(far.isFullyFrozen());
        ItemStack heart = player.getMainHandItem();
        assertEquals(3, heart.getDamageValue());
        site.tick(TalviLorConfig.WINTER_GRASP_COOLDOWN.getAsInt() - 1);
        assertTrue(player.getCooldowns().isOnCooldown(heart));
        site.tick(1);
        assertFalse(player.getCooldowns().isOnCooldown(heart));
        site.clear();
    }

    /** Holding the Heart, a player takes no freezing damage, and a husk striking them is slowed and frozen. */
    @Test
    void heldHeartBitesBack() {
        Site site = field();
        ServerPlayer player = holder(site, "holder");
        Husk husk = husk(site, 0, 1);
        assertFalse(player.hurtServer(site.level, site.level.damageSources().freeze(), 5));
        assertEquals(player.getMaxHealth(), player.getHealth());
        assertTrue(husk.doHurtTarget(site.level, player));
        assertTrue(husk.hasEffect(MobEffects.SLOWNESS));
        assertTrue(husk.isFullyFrozen());
        site.clear();
    }
}
