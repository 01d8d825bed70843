/*
 * The Carrion Condor's fight, as a survival player meets it: called by the bundle it hunts its
 * summoner and runs its attacks in turn; held at half health it screeches into phase two with its
 * fledglings; killed, it spirals down and is gone, and the fledglings scatter. Then the rules the
 * fight rests on: what the wings take and pass on, the screech that takes no harm and the void
 * that kills through the half-health floor, and a wing hit that both crashes the bird and brings
 * it to half.
 */
package dev.talvilor.condor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talvilor.condor.CondorEntity.Action;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Husk;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import dev.talvilor.Site;

class CondorFightTest {

    /** The attacks the fight goal picks from while circling. */
    private static final Set<Action> ATTACKS = EnumSet.of(Action.DIVE_WINDUP, Action.RAKE, Action.UPDRAFT,
            Action.GUST, Action.BONE_DROP);

    /** The summoner's bundle brings the condor; it takes its summoner on and attacks in turn, and they land. */
    @Test
    void condorHuntsItsSummoner() {
        // Walls two blocks high, 24 out, keep the player in the field the gusts fling it about.
        Site arena = Arena.floor(99, 40).fill(-24, 1, -24, 24, 2, 24, Blocks.GLASS)
                .fill(-23, 1, -23, 23, 2, 23, Blocks.AIR);
        ServerPlayer player = Site.hardy(Arena.holding(arena, 0, 0, Condor.CARRION_BUNDLE.get()));
        arena.useOn(player, 0, 0, 3);
        arena.tick(121);
        CondorEntity condor = arena.only(CondorEntity.class);

        List<Action> attacks = new ArrayList<>();
        Action last = condor.getAction();
        for (int t = 0; t < 2000 && attacks.size() < 5; t++) {
            arena.tick(1);
            if (condor.getAction() != last && ATTACKS.contains(condor.getAction()) && last == Action.NONE) {
                attacks.add(condor.getAction());
            }
            last = condor.getAction();
        }
        assertSame(player, condor.getTarget());
        assertEquals(5, attacks.size(), attacks.toString());
        assertTrue(EnumSet.copyOf(attacks).size() > 1, attacks.toString());
        assertTrue(player.getHealth() < 1000, "unharmed");
    }

    /**
     * Held at half health, the condor screeches into phase two: faster, its fledglings called on
     * its target. Killed, it spirals down, lies for five seconds and is removed, and with no condor
     * left the fledglings scatter.
     */
    @Test
    void phaseTwoThenDeath() {
        Site arena = Arena.floor(63, 40);
        ServerPlayer player = Site.hardy(Arena.holding(arena, 0, 0, Items.AIR));
        CondorEntity condor = arena.spawn(Condor.CONDOR.get(), 0.5, 17, 10.5);
        condor.setTarget(player);
        DamageSource blow = arena.level.damageSources().playerAttack(player);

        condor.hurtServer(arena.level, blow, 300);
        assertEquals(200, condor.getHealth());
        arena.tick(1);
        assertEquals(Action.SCREECH, condor.getAction());
        arena.tick(22);
        assertEquals(2, condor.getPhase());
        assertEquals(0.3, condor.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-6);
        List<CarrionFledgling> fledglings = arena.all(CarrionFledgling.class);
        assertEquals(3, fledglings.size());
        assertTrue(fledglings.stream().allMatch(f -> f.getTarget() == player));

        arena.tick(30);
        condor.setInvulnerableTime(0);
        condor.hurtServer(arena.level, blow, 1000);
        assertTrue(condor.isDeadOrDying());
        assertEquals(Action.DYING, condor.getAction());
        // It lands within the three seconds of its fall, then lies until its hundredth dying tick.
        int ticks = 0;
        while (!condor.isRemoved() && ticks < 100) {
            assertTrue(condor.deathTime < 60 || condor.onGround(), "still falling at " + condor.deathTime);
            arena.tick(1);
            ticks++;
        }
        assertTrue(condor.isRemoved());
        assertEquals(64, condor.getY(), 1e-6);
        arena.tick(40);
        assertTrue(arena.all(CarrionFledgling.class).isEmpty());
    }

    /**
     * A player's arrow into a wing counts a wing hit, passes part of its damage to the body and
     * asks for a dodge; that wing then takes nothing for eight ticks while the other does, and no
     * wing takes anything while the bird screeches.
     */
    @Test
    void wingsTakeHitsAndPassThemOn() {
        Site arena = Arena.floor(63, 16);
        ServerPlayer archer = Arena.holding(arena, 12, 0, Items.AIR);
        // The outer wing of side 0 reaches 4.25 blocks along +x, its middle at the archer's eyes.
        CondorEntity condor = frozen(arena, 0.5, archer.getEyeY() - 11 / 16.0 - 0.4, 0.5);
        CondorPart wing = condor.wingParts()[1];
        Arrow arrow = new Arrow(arena.level, archer, new ItemStack(Items.ARROW), null);
        arrow.shoot(-1, 0, 0, 3.0f, 0);
        arena.level.addFreshEntity(arrow);
        arena.tick(4);
        assertTrue(arrow.isRemoved());
        assertEquals(1, condor.getWingHits());
        assertTrue(condor.getHealth() < 400 && condor.getHealth() > 400 - 6 * 0.7f, "health " + condor.getHealth());
        assertTrue(condor.dodgePending);

        DamageSource blow = arena.level.damageSources().playerAttack(archer);
        assertFalse(wing.hurtServer(arena.level, blow, 10));
        assertTrue(condor.wingParts()[3].hurtServer(arena.level, blow, 10));
        assertEquals(2, condor.getWingHits());
        arena.tick(8);
        condor.setAction(Action.SCREECH);
        float health = condor.getHealth();
        assertFalse(wing.hurtServer(arena.level, blow, 10));
        assertEquals(List.of(2, health), List.of(condor.getWingHits(), condor.getHealth()));
    }

    /**
     * The screech takes no harm, but the void kills through phase one's half-health floor (the
     * condor_phase GameTest holds other blows at half).
     */
    @Test
    void screechTakesNoHarmButTheVoidKills() {
        Site arena = Arena.floor(63, 4);
        CondorEntity condor = frozen(arena, 0.5, 70, 0.5);
        condor.setAction(Action.SCREECH);
        assertFalse(condor.hurtServer(arena.level, arena.level.damageSources().generic(), 1000));
        condor.setAction(Action.NONE);
        assertTrue(condor.hurtServer(arena.level, arena.level.damageSources().fellOutOfWorld(), 1000));
        assertTrue(condor.isDeadOrDying());
    }

    /**
     * A wing hit that both fills the crash count and brings the bird to half health: the screech
     * into phase two wins, the wing count starts over, and no crash cuts the screech short.
     */
    @Test
    void crashingHitAtHalfHealthScreeches() {
        Site arena = Arena.floor(63, 8);
        CondorEntity condor = arena.spawn(Condor.CONDOR.get(), 0.5, 17, 0.5);
        arena.tick(1);
        DamageSource blow = arena.level.damageSources().generic();
        for (int i = 0; i < 5; i++) {
            condor.wingParts()[i % 2 == 0 ? 1 : 3].hurtServer(arena.level, blow, 10);
            arena.tick(11);
        }
        condor.setHealth(205);
        condor.wingParts()[1].hurtServer(arena.level, blow, 20);
        assertTrue(condor.crashPending && condor.phaseShiftPending);
        assertEquals(200, condor.getHealth());
        for (int t = 0; t < 22; t++) {
            arena.tick(1);
            assertEquals(Action.SCREECH, condor.getAction());
        }
        assertEquals(2, condor.getPhase());
        assertEquals(0, condor.getWingHits());
    }

    /** A dropped bone shatters where it lands, hurting what stands within 3 blocks but no bird. */
    @Test
    void boneShattersWhereItLands() {
        Site arena = Arena.floor(63, 8);
        CondorEntity condor = frozen(arena, 0.5, 80, 0.5);
        Husk near = arena.still(EntityTypes.HUSK, 2.5, 1, 0.5);
        Husk far = arena.still(EntityTypes.HUSK, 4.5, 1, 0.5);
        CarrionFledgling bird = arena.still(Condor.FLEDGLING.get(), 0.5, 1, 2.5);
        DroppedBone bone = new DroppedBone(arena.level, condor);
        bone.setPos(0.5, 72, 0.5);
        arena.level.addFreshEntity(bone);
        for (int t = 0; t < 40 && !bone.isRemoved(); t++) arena.tick(1);
        assertTrue(bone.isRemoved());
        assertTrue(near.getHealth() < near.getMaxHealth());
        assertEquals(List.of(far.getMaxHealth(), bird.getMaxHealth()), List.of(far.getHealth(), bird.getHealth()));
    }

    /** A condor without AI hanging at the spot, its wings placed. */
    private static CondorEntity frozen(Site arena, double x, double y, double z) {
        CondorEntity condor = arena.still(Condor.CONDOR.get(), x, y - arena.origin.getY(), z);
        arena.tick(1);
        return condor;
    }
}
