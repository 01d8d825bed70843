/*
 * The Pale Hunger's fight, as a survival player meets it: hatched from its egg it takes the player
 * as its target, starves them with its aura and runs its attacks in turn; at half health it feeds
 * through its phase shift into phase two, where it howls; killed, it plays its death out and is
 * gone. Then the counters it answers: food eaten near it turns it on the eater with a lunge, a
 * respawn anchor sends it leaping away (ending on the wall it runs into) to stalk the one who
 * clicked it, a held light reveals the stalker and a hit breaks its stalk.
 */
package dev.talvilor.palehunger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talvilor.Site;
import dev.talvilor.palehunger.PaleHungerEntity.Action;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class PaleHungerFightTest {

    /** A survival player on the floor over block x, z who can take many blows. */
    private static ServerPlayer hardy(Site forest, String name, int x, int z) {
        return Site.hardy(forest.player(name, x, z, 0, 0));
    }

    /** A Hunger joined on the floor at the middle of block 0, 0, facing -z. */
    private static PaleHungerEntity hunger(Site forest) {
        return forest.spawn(PaleHunger.PALE_HUNGER.get(), 0.5, 1, 0.5, 180);
    }

    @Test
    void fightsASurvivalPlayer() {
        Site forest = Forest.of("plains", 40);
        ServerPlayer player = hardy(forest, "prey", 0, 0);
        PaleHungerEntity hunger = forest.hatch(player, PaleHunger.PALE_HUNGER_SPAWN_EGG.get(), PaleHungerEntity.class, 0, 0, 14);
        // Its famine reaches the player, coming on, before any blow (hatched 14 blocks off, so
        // within the famine's 16 even when it first circles away).
        forest.tick(20);
        assertTrue(player.hasEffect(MobEffects.HUNGER));
        assertEquals(1000, player.getHealth());
        Set<Action> attacks = EnumSet.noneOf(Action.class);
        for (int i = 0; i < 1000 && (attacks.size() < 4 || player.getHealth() > 950); i++) {
            forest.tick(1);
            if (hunger.getAction() != Action.NONE) attacks.add(hunger.getAction());
        }
        assertSame(player, hunger.getTarget());
        assertTrue(attacks.size() >= 4, "attacks " + attacks);
        assertTrue(player.getHealth() <= 950, "the player lost only " + (1000 - player.getHealth()));
    }

    /**
     * Held at half health, it shifts phase untouchable and comes out faster, and howls; killed, it
     * lies 100 ticks and is gone.
     */
    @Test
    void phaseTwoAtHalfThenDeath() {
        Site forest = Forest.of("plains", 40);
        ServerPlayer player = hardy(forest, "slayer", 0, -11);
        PaleHungerEntity hunger = hunger(forest);
        forest.tick(2);
        assertTrue(hunger.hurtServer(forest.level, forest.level.damageSources().playerAttack(player), 10000));
        assertEquals(300, hunger.getHealth());
        forest.tick(1);
        assertEquals(Action.PHASE_SHIFT, hunger.getAction());
        hunger.damageCooldownTime = 0;
        assertFalse(hunger.hurtServer(forest.level, forest.level.damageSources().playerAttack(player), 50));
        forest.tick(34);
        assertEquals(1, hunger.getPhase());
        forest.tick(1);
        assertEquals(2, hunger.getPhase());
        assertEquals(0.375, hunger.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-6);
        forest.tick(24);
        assertEquals(Action.NONE, hunger.getAction());
        // Phase two's own attack: the war-howl darkens and slows the players about it. The player
        // stands their ground between its blows, away from the walls.
        boolean howled = false;
        for (int i = 0; i < 1500 && !howled; i++) {
            forest.tick(1);
            if (hunger.getAction() != Action.GNAW) forest.teleport(player, 0.5, 1, -10.5);
            howled = hunger.getAction() == Action.HOWL && player.hasEffect(MobEffects.DARKNESS)
                    && player.hasEffect(MobEffects.SLOWNESS);
        }
        assertTrue(howled);

        hunger.damageCooldownTime = 0;
        assertTrue(hunger.hurtServer(forest.level, forest.level.damageSources().playerAttack(player), 1000));
        assertEquals(Action.DYING, hunger.getAction());
        forest.tick(99);
        assertFalse(hunger.isRemoved());
        forest.tick(1);
        assertTrue(hunger.isRemoved());
    }

    /** A player eating in reach draws it, hunting another, straight into a lunge at the eater. */
    @Test
    void foodDrawsALunge() {
        Site forest = Forest.of("plains", 30);
        ServerPlayer hunted = hardy(forest, "hunted", 0, -17);
        ServerPlayer eater = hardy(forest, "eater", 11, 0);
        eater.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BEEF));
        forest.use(eater);
        forest.tick(24);
        // Risen by its rite on the player who called it; its lunge is not ready for 40 ticks.
        PaleHungerEntity hunger = hunger(forest);
        hunger.setTarget(hunted);
        forest.tick(8);
        assertFalse(eater.isUsingItem());
        assertSame(eater, hunger.getTarget());
        assertEquals(Action.LUNGE, hunger.getAction());
    }

    /**
     * A player clicking a respawn anchor by it sends it leaping twelve blocks away; the wall in its
     * way ends the leap where it strikes it, and from there it stalks the player, hidden until a
     * light is held near, and a hit staggers it out of the stalk.
     */
    @Test
    void anchorSendsItLeapingToStalkTheClicker() {
        Site forest = Forest.of("plains", 30).fill(-10, 1, -10, 10, 17, -9, Blocks.STONE)
                .fill(0, 1, 4, 0, 1, 4, Blocks.RESPAWN_ANCHOR);
        ServerPlayer clicker = hardy(forest, "clicker", 0, 6);
        clicker.setYRot(180);
        PaleHungerEntity hunger = hunger(forest);
        hunger.setTarget(clicker);
        forest.tick(2);
        forest.useOn(clicker, 0, 1, 4);
        assertEquals(Action.LEAP, hunger.getAction());
        forest.until(90, () -> hunger.getAction() != Action.LEAP);
        assertEquals(Action.STALK, hunger.getAction());
        assertTrue(hunger.getY() > 65 && !hunger.onGround(), "ended on the ground at " + hunger.position());
        assertEquals(-6.7, hunger.getZ(), 0.01);
        assertTrue(hunger.isHidden());

        clicker.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.GLOWSTONE));
        forest.teleport(clicker, 0.5, 1, -3.5);
        forest.tick(1);
        assertTrue(hunger.isRevealed() && !hunger.isHidden());
        hunger.hurtServer(forest.level, forest.level.damageSources().playerAttack(clicker), 4);
        forest.tick(1);
        assertEquals(Action.STAGGER, hunger.getAction());
    }
}
