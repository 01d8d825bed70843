/*
 * The Fathom Kraken's fight against a survival player, run by the server's ticks: it takes the
 * player in the water as its target and lashes, grabs, holds, bites, inks, stirs a maelstrom,
 * rams and spouts water bolts; a player on land meets its surfacing tentacles. Half health holds
 * phase one and brings the roar into phase two, which regrows its limbs and adds the floor
 * tentacles and the pulse, and killed, its death sequence plays before it is removed. Beached, it
 * flops toward the water and dries out; a held player breaks free with two hits on the tentacle.
 * Then what it sends up: a strike tentacle's rise and slam, an air pocket's air.
 */
package dev.talvilor.kraken;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talvilor.kraken.KrakenEntity.Action;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dev.talvilor.Site;

class FightTest {

    /** What the kraken was doing at each blow struck in its name on a player. */
    private static final Set<Action> BLOWS = EnumSet.noneOf(Action.class);

    @BeforeAll
    static void start() {
        // The game first, so the mod's own listeners come before this one.
        Site.game();
        NeoForge.EVENT_BUS.addListener(LivingIncomingDamageEvent.class, e -> {
            if (e.getEntity() instanceof ServerPlayer && e.getSource().getEntity() instanceof KrakenEntity kraken) {
                BLOWS.add(kraken.getAction());
            }
        });
    }

    @Test
    void krakenFightsASwimmer() {
        Site sea = Sea.of(24, 16);
        ServerPlayer player = Site.hardy(sea.player("swimmer", 18.5, 56, 0.5, 90, 0));
        KrakenEntity kraken = sea.spawn(Kraken.KRAKEN.get(), -18, 54, 0.5);
        BLOWS.clear();
        Set<Action> taken = EnumSet.noneOf(Action.class);
        Set<Action> near = EnumSet.of(Action.LASH, Action.GRAB, Action.HOLD, Action.BITE, Action.INK, Action.MAELSTROM);
        Set<Action> struck = EnumSet.of(Action.LASH, Action.HOLD, Action.BITE);
        boolean[] inked = {false};
        sea.until(12000, () -> {
            refresh(player);
            taken.add(kraken.getAction());
            inked[0] |= player.hasEffect(MobEffects.BLINDNESS);
            return inked[0] && taken.containsAll(near) && BLOWS.containsAll(struck);
        });
        assertSame(player, kraken.getTarget());
        assertTrue(taken.containsAll(near), taken.toString());
        assertTrue(BLOWS.containsAll(struck), BLOWS.toString());
        assertTrue(inked[0], "never blinded by ink");

        // Swimming off to a far corner every ten seconds, it meets the ram and the water bolts.
        int[] ticks = {0};
        sea.until(6000, () -> {
            refresh(player);
            if (ticks[0]++ % 200 == 0) {
                int c = ticks[0] % 400 == 1 ? 20 : -20;
                player.teleportTo(c + 0.5, 56, c + 0.5);
            }
            taken.add(kraken.getAction());
            return taken.containsAll(EnumSet.of(Action.RAM, Action.SPOUT)) && BLOWS.contains(Action.SPOUT);
        });
        assertTrue(taken.containsAll(EnumSet.of(Action.RAM_WINDUP, Action.RAM, Action.SPOUT)), taken.toString());
        assertTrue(BLOWS.contains(Action.SPOUT), BLOWS.toString());
        assertTrue(kraken.isInWater());
    }

    /** A player on a stone pier: tentacles break the surface beside it and slam down on it. */
    @Test
    void krakenFightsAPlayerOnLand() {
        Site sea = Sea.of(16, 14).fill(6, 45, -16, 16, Sea.SURFACE, 16, Blocks.STONE);
        ServerPlayer player = Site.hardy(sea.player("wader", 10.5, Sea.SURFACE + 1, 0.5, 90, 0));
        KrakenEntity kraken = sea.spawn(Kraken.KRAKEN.get(), -2, 58, 0.5);
        BLOWS.clear();
        sea.until(6000, () -> BLOWS.contains(Action.SURFACE));
        assertSame(player, kraken.getTarget());
        assertTrue(BLOWS.contains(Action.SURFACE), BLOWS.toString());
    }

    /** A blow past half health leaves phase one at half; the roar opens phase two and regrows the limbs. */
    @Test
    void halfHealthBringsPhaseTwo() {
        Site sea = Sea.of(16, 14);
        // On the sea floor, within the floor tentacles' reach (4.5 blocks up).
        ServerPlayer player = Site.hardy(sea.player("hunter", 8.5, 49, 0.5, 90, 0));
        KrakenEntity kraken = sea.spawn(Kraken.KRAKEN.get(), -6, 54, 0.5);
        sea.tick(1);
        kraken.limbParts()[0].hurtServer(sea.level, player.damageSources().playerAttack(player), 40);
        assertTrue(kraken.isSevered(0));
        kraken.setInvulnerableTime(0);
        assertTrue(kraken.hurtServer(sea.level, player.damageSources().playerAttack(player), 1000));
        assertEquals(260.0f, kraken.getHealth());

        sea.tick(1);
        assertEquals(Action.ROAR, kraken.getAction());
        kraken.setInvulnerableTime(0);
        assertFalse(kraken.hurtServer(sea.level, player.damageSources().playerAttack(player), 50));
        sea.tick(28);
        assertEquals(1, kraken.getPhase());
        sea.tick(1);
        assertEquals(2, kraken.getPhase());
        assertFalse(kraken.isSevered(0));
        assertEquals(KrakenEntity.ARM_HEALTH_P2, kraken.limbHealth(0));
        assertEquals(KrakenEntity.TENTACLE_HEALTH_P2, kraken.limbHealth(3));
        sea.tick(30);
        assertEquals(Action.NONE, kraken.getAction());
        assertEquals(260.0f, kraken.getHealth());

        // Phase two adds tentacles from the floor and the pulse. The floor's are one pick among
        // many, 300 ticks apart at least, so they may take thousands of ticks to come and land.
        BLOWS.clear();
        sea.until(12000, () -> {
            refresh(player);
            return BLOWS.containsAll(EnumSet.of(Action.FLOOR, Action.PULSE));
        });
        assertTrue(BLOWS.containsAll(EnumSet.of(Action.FLOOR, Action.PULSE)), BLOWS.toString());

        // Killed, it plays its death sequence and is removed at 140 ticks.
        sea.until(100, () -> kraken.getAction() == Action.NONE);
        kraken.setInvulnerableTime(0);
        assertTrue(kraken.hurtServer(sea.level, player.damageSources().playerAttack(player), 1000));
        assertEquals(Action.DYING, kraken.getAction());
        assertFalse(kraken.limbParts()[0].isPickable());
        sea.tick(139);
        assertEquals(139, kraken.deathTime);
        assertFalse(kraken.isRemoved());
        sea.tick(1);
        assertTrue(kraken.isRemoved());
    }

    /** Out of the water it flops toward the nearest water, drying out; back in the water it is itself again. */
    @Test
    void beachedKrakenDriesOut() {
        Site sea = Sea.of(10, 6).fill(2, 50, -10, 10, Sea.SURFACE, 10, Blocks.STONE);
        KrakenEntity kraken = sea.spawn(Kraken.KRAKEN.get(), 6, 63, 0.5);
        sea.tick(12);
        assertEquals(Action.BEACHED, kraken.getAction());
        sea.tick(30);
        assertTrue(kraken.getX() < 5, "flopped to " + kraken.getX());
        assertTrue(kraken.getHealth() < KrakenEntity.MAX_HEALTH);
        sea.fill(-10, 63, -10, 10, 66, 10, Blocks.WATER);
        sea.tick(7);
        assertEquals(Action.NONE, kraken.getAction());
    }

    /**
     * A held player breaks free with two hits on the holding tentacle (one is not enough); a hold
     * that ends otherwise leaves no hit over for the next.
     */
    @Test
    void heldPlayerBreaksFree() {
        Site sea = Sea.of(16, 14);
        ServerPlayer player = Site.hardy(sea.player("prey", 8.5, 56, 0.5, 90, 0));
        KrakenEntity kraken = sea.spawn(Kraken.KRAKEN.get(), -6, 54, 0.5);
        sea.until(6000, () -> kraken.getAction() == Action.HOLD);
        player.attack(kraken.limbParts()[kraken.grabLimb()]);
        sea.tick(8);
        assertEquals(Action.HOLD, kraken.getAction());
        player.attack(kraken.limbParts()[kraken.grabLimb()]);
        sea.tick(1);
        assertEquals(Action.FLINCH, kraken.getAction());

        sea.until(6000, () -> kraken.getAction() == Action.HOLD);
        player.attack(mantle(kraken));
        player.setGameMode(GameType.CREATIVE);
        sea.tick(1);
        assertEquals(Action.RETRACT, kraken.getAction());
        player.setGameMode(GameType.SURVIVAL);
        sea.until(6000, () -> kraken.getAction() == Action.HOLD);
        kraken.setInvulnerableTime(0);
        player.attack(mantle(kraken));
        sea.tick(1);
        assertEquals(Action.HOLD, kraken.getAction());
    }

    /**
     * A strike tentacle throws up whoever stands where it rises, for half its damage; 25 ticks on
     * it slams down along its line for all of it. An air pocket gives a player out of breath 150.
     */
    @Test
    void tentacleStrikesAndAirPocketGivesAir() {
        Site sea = Sea.of(10, 14).fill(0, 55, -10, 10, Sea.SURFACE, 10, Blocks.STONE);
        KrakenEntity kraken = sea.spawn(Kraken.KRAKEN.get(), -6, 54, 0.5);
        kraken.setNoAi(true);
        ServerPlayer above = sea.player("above", 0.5, 63, 0.5, 0, 0);
        ServerPlayer ahead = sea.player("ahead", 3.5, 63, 0.5, 0, 0);
        KrakenTentacle tentacle = KrakenTentacle.spawn(sea.level, kraken, new Vec3(0.5, 63, 0.5),
                new Vec3(6.5, 63, 0.5), 12f, false);
        sea.tick(25);
        assertEquals(20f, above.getHealth());
        sea.tick(1);
        assertEquals(List.of(14f, 20f), List.of(above.getHealth(), ahead.getHealth()));
        assertTrue(above.getDeltaMovement().y > 0.5);
        sea.tick(25);
        assertEquals(8f, ahead.getHealth());
        assertTrue(ahead.getDeltaMovement().x < 0, "pushed back toward the base: " + ahead.getDeltaMovement());
        sea.tick(16);
        assertTrue(tentacle.isRemoved());

        ServerPlayer diver = sea.player("diver", -4.5, 54, 0.5, 0, 0);
        diver.setAirSupply(-5);
        AirPocket.release(sea.level, new Vec3(-4.5, 55, 0.5), 1);
        sea.tick(1);
        assertTrue(sea.all(AirPocket.class).isEmpty());
        assertEquals(150, diver.getAirSupply());
    }

    /** The hitbox over the kraken's body, the last of its parts. */
    private static KrakenPart mantle(KrakenEntity kraken) {
        return kraken.limbParts()[8];
    }

    /**
     * The player comes up for air and heals between the kraken's blows, so a long fight goes on;
     * left pressed into the sea floor or a wall by a hold (out of the water, where the kraken would
     * take it for a player on land), it swims back out, as a player would: up to the water, and
     * from a wall, whose column holds none, in toward the sea's middle first.
     */
    private static void refresh(ServerPlayer player) {
        player.setAirSupply(player.getMaxAirSupply());
        player.setHealth(player.getMaxHealth());
        BlockPos at = player.blockPosition();
        if (!player.isInWater() && at.getY() <= Sea.SURFACE) {
            while (!player.level().getBlockState(at).is(Blocks.WATER)) {
                at = at.getY() < Sea.SURFACE ? at.above() : new BlockPos(at.getX() - Integer.signum(at.getX()),
                        player.getBlockY(), at.getZ() - Integer.signum(at.getZ()));
            }
            // Its whole width (0.6) within the water's column.
            player.teleportTo(Mth.clamp(player.getX(), at.getX() + 0.3, at.getX() + 0.7), at.getY(),
                    Mth.clamp(player.getZ(), at.getZ() + 0.3, at.getZ() + 0.7));
        }
    }
}
