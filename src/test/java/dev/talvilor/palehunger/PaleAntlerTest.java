/*
 * The Pale Antler as a player uses it, with the startup config's numbers (the defaults the game
 * wrote): let go early, it stalks (invisible and quick for 120 ticks, far chasers lose the player
 * and cannot take them again, the Pale Hunger excepted; 500 ticks' cooldown, 2 wear); held past
 * its charge, it howls (enemies within 10 blocks weakened, slowed and pushed off, one food each;
 * 400 ticks' cooldown, 3 wear); a kill with it in hand feeds.
 */
package dev.talvilor.palehunger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talvilor.Site;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Husk;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class PaleAntlerTest {

    @Test
    void shortHoldStalks() {
        Site forest = Forest.of("plains", 30);
        ServerPlayer player = forest.player("stalker", 0, 0, 0, 0);
        Husk near = husk(forest, 3.5, player);
        Husk far = husk(forest, 10.5, player);
        PaleHungerEntity hunger = forest.still(PaleHunger.PALE_HUNGER.get(), 0.5, 1, -12.5);
        hunger.setTarget(player);

        ItemStack antler = use(forest, player, 10);
        assertTrue(PaleAntlerItem.isStalking(player));
        assertTrue(player.hasEffect(MobEffects.INVISIBILITY) && player.hasEffect(MobEffects.SPEED));
        assertSame(player, near.getTarget());
        assertNull(far.getTarget());
        assertSame(player, hunger.getTarget());
        far.setTarget(player);
        assertNull(far.getTarget());
        assertTrue(player.getCooldowns().isOnCooldown(antler));
        assertEquals(2, antler.getDamageValue());

        forest.tick(119);
        assertTrue(PaleAntlerItem.isStalking(player));
        forest.tick(1);
        assertFalse(PaleAntlerItem.isStalking(player));
        assertFalse(player.hasEffect(MobEffects.INVISIBILITY));
        far.setTarget(player);
        assertSame(player, far.getTarget());
        forest.tick(379);
        assertTrue(player.getCooldowns().isOnCooldown(antler));
        forest.tick(1);
        assertFalse(player.getCooldowns().isOnCooldown(antler));
    }

    @Test
    void fullChargeHowls() {
        Site forest = Forest.of("plains", 30);
        ServerPlayer player = forest.player("howler", 0, 0, 0, 0);
        player.getFoodData().setFoodLevel(10);
        Husk near = husk(forest, 4.5, player);
        Husk edge = husk(forest, 9.5, player);
        Husk out = husk(forest, 11.5, player);

        ItemStack antler = use(forest, player, 20);
        for (Husk husk : new Husk[] {near, edge}) {
            assertTrue(husk.hasEffect(MobEffects.WEAKNESS) && husk.hasEffect(MobEffects.SLOWNESS));
            assertTrue(husk.getDeltaMovement().z > 0.5, "not pushed off");
        }
        assertFalse(out.hasEffect(MobEffects.WEAKNESS));
        assertEquals(12, player.getFoodData().getFoodLevel());
        assertEquals(3, antler.getDamageValue());
        forest.tick(399);
        assertTrue(player.getCooldowns().isOnCooldown(antler));
        forest.tick(1);
        assertFalse(player.getCooldowns().isOnCooldown(antler));
    }

    @Test
    void killsWithItFeed() {
        Site forest = Forest.of("plains", 30);
        ServerPlayer player = forest.player("feaster", 0, 0, 0, 0);
        player.getFoodData().setFoodLevel(10);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(PaleHunger.PALE_ANTLER.get()));
        Husk husk = husk(forest, 2.5, player);
        husk.setHealth(1);
        player.attack(husk);
        assertTrue(husk.isDeadOrDying());
        assertEquals(12, player.getFoodData().getFoodLevel());
    }

    /** A husk without AI on the floor at z (x 0.5) that has the player as its target. */
    private static Husk husk(Site forest, double z, ServerPlayer player) {
        Husk husk = forest.still(EntityTypes.HUSK, 0.5, 1, z, 180);
        husk.setTarget(player);
        return husk;
    }

    /** The player raises the antler, holds it for the ticks and lets go; returns the antler. */
    private static ItemStack use(Site forest, ServerPlayer player, int ticks) {
        ItemStack antler = new ItemStack(PaleHunger.PALE_ANTLER.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, antler);
        forest.use(player);
        forest.tick(ticks);
        player.releaseUsingItem();
        return antler;
    }
}
