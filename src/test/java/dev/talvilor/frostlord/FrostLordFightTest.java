/*
 * The Frost Lord's fight, as a survival player meets him: he takes the player as his target and
 * runs his attacks in turn; at half health he shifts into phase two, where he entombs and calls
 * the blizzard; killed, he plays his death out and is gone. Then the rules the fight rests on: his
 * icicles landing on the mark, the aegis a respawn anchor raises, and the stun that leaves him open.
 */
package dev.talvilor.frostlord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talvilor.Site;
import dev.talvilor.frostlord.FrostLordEntity.Action;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class FrostLordFightTest {

    /** A stone floor 41 wide inside barrier walls 12 high, open to the sky. */
    private static Site arena() {
        return new Site().fill(-21, -3, -21, 21, 0, 21, Blocks.STONE).fill(-21, 1, -21, 21, 12, 21, Blocks.BARRIER)
                .fill(-20, 1, -20, 20, 12, 20, Blocks.AIR);
    }

    /** A survival player who can take many blows. */
    private static ServerPlayer hardy(Site site, String name, int x, int z) {
        return Site.hardy(site.player(name, x, z, 180, 0));
    }

    /** A hardy survival player put in the middle of the block at the spot. */
    private static ServerPlayer onlooker(Site site, String name, Vec3 at) {
        ServerPlayer player = hardy(site, name, 0, 0);
        BlockPos block = BlockPos.containing(at);
        player.teleportTo(block.getX() + 0.5, block.getY(), block.getZ() + 0.5);
        return player;
    }

    /**
     * Against a player 16 blocks off he takes the player as his target and, in phase one, cleaves,
     * sweeps, blasts his nova and drops icicles, and the player is hurt.
     */
    @Test
    void fightsASurvivalPlayer() {
        Site site = arena();
        ServerPlayer player = hardy(site, "prey", 0, 16);
        FrostLordEntity lord = site.spawn(FrostLord.FROST_LORD.get(), 0.5, 1, 0.5);
        Set<Action> attacks = EnumSet.noneOf(Action.class);
        boolean icicles = false;
        Set<Action> all = EnumSet.of(Action.CLEAVE, Action.SWEEP, Action.NOVA, Action.BARRAGE);
        for (int i = 0; i < 3000 && !(attacks.containsAll(all) && icicles); i++) {
            site.tick(1);
            attacks.add(lord.getAction());
            icicles |= !site.all(Icicle.class).isEmpty();
        }
        assertSame(player, lord.getTarget());
        assertTrue(attacks.containsAll(all), "attacks " + attacks);
        assertTrue(icicles, "no icicle fell");
        assertTrue(player.getHealth() < 1000, "the player was never hurt");
        site.clear();
    }

    /**
     * A blow that would kill him in phase one (the frost_lord_phase GameTest holds him at half)
     * starts his shift; he refuses blows while he shifts, and comes out faster 40 ticks on; in
     * phase two his tomb seals the player and his blizzard chills and hurts him out in the open;
     * the last blow starts his death, and 100 ticks later he is gone.
     */
    @Test
    void phaseTwoThenDeath() {
        Site site = arena();
        ServerPlayer player = hardy(site, "slayer", 0, 12);
        FrostLordEntity lord = site.spawn(FrostLord.FROST_LORD.get(), 0.5, 1, 0.5);
        site.tick(2);
        assertTrue(lord.hurtServer(site.level, site.level.damageSources().playerAttack(player), 2000));
        site.tick(1);
        assertEquals(Action.PHASE_SHIFT, lord.getAction());
        assertFalse(lord.hurtServer(site.level, site.level.damageSources().playerAttack(player), 100));
        site.tick(38);
        assertEquals(1, lord.getPhase());
        site.tick(1);
        assertEquals(2, lord.getPhase());
        assertEquals(0.27 * 1.2, lord.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);

        boolean entombed = false;
        Set<Action> attacks = EnumSet.noneOf(Action.class);
        // Until the player has been entombed and a storm has just begun (it lasts 160 ticks).
        for (int i = 0; i < 3000 && !(entombed && lord.blizzardTicks >= 158); i++) {
            site.tick(1);
            attacks.add(lord.getAction());
            entombed |= site.all(IceTomb.class).stream().anyMatch(t -> t.victim() == player);
        }
        assertTrue(entombed && lord.blizzardTicks >= 158, "attacks " + attacks);
        // As the storm starts two onlookers come up on the side of him toward the middle of the
        // arena, one shut in a glass hut (the storm swirls them around him).
        Vec3 in = new Vec3(lord.getX() > site.origin.getX() + 0.5 ? -1 : 1, 0, 0);
        ServerPlayer open = onlooker(site, "open", lord.position().add(in.scale(13)));
        ServerPlayer sheltered = onlooker(site, "sheltered", lord.position().add(in.scale(6)));
        BlockPos hut = sheltered.blockPosition();
        for (BlockPos p : BlockPos.betweenClosed(hut.offset(-1, 0, -1), hut.offset(1, 3, 1))) {
            if (!p.equals(hut) && !p.equals(hut.above())) site.level.setBlock(p.immutable(), Blocks.GLASS.defaultBlockState(), 3);
        }
        site.tick(40);
        // Two of the storm's 3-point blows in 40 ticks, at the least.
        assertTrue(open.getHealth() <= 1000 - 2 * 3, "open: " + open.getHealth());
        assertTrue(open.hasEffect(MobEffects.SLOWNESS) && open.isFullyFrozen());
        assertEquals(1000, sheltered.getHealth());
        assertFalse(sheltered.hasEffect(MobEffects.SLOWNESS));

        lord.damageCooldownTime = 0;
        assertTrue(lord.hurtServer(site.level, site.level.damageSources().playerAttack(player), 2000));
        assertTrue(lord.isDeadOrDying());
        assertEquals(Action.DYING, lord.getAction());
        site.tick(99);
        assertFalse(lord.isRemoved());
        site.tick(1);
        assertTrue(lord.isRemoved());
        site.clear();
    }

    /**
     * An icicle forms 9 blocks over its mark and lands on it on its 14th tick: the survival player
     * there is hurt for its damage, credited to the Lord; a Frost Lord under one is spared. Under
     * a low roof it forms lower and lands sooner.
     */
    @Test
    void iciclesLandOnTheMark() {
        Site site = arena();
        ServerPlayer player = hardy(site, "marked", 0, 8);
        FrostLordEntity lord = site.still(FrostLord.FROST_LORD.get(), 0.5, 1, 0.5);
        FrostLordEntity other = site.still(FrostLord.FROST_LORD.get(), 10.5, 1, -9.5);
        Icicle.spawn(site.level, lord, player.position(), 8);
        Icicle.spawn(site.level, lord, other.position(), 8);
        site.tick(13);
        assertEquals(1000, player.getHealth());
        site.tick(1);
        assertEquals(1000 - 8, player.getHealth());
        assertSame(lord, player.getLastHurtByMob());
        site.tick(10);
        assertEquals(other.getMaxHealth(), other.getHealth());
        assertTrue(site.all(Icicle.class).isEmpty());

        ServerPlayer roofed = hardy(site, "roofed", -8, 8);
        site.fill(-8, 5, 8, -8, 5, 8, Blocks.STONE);
        Icicle low = Icicle.spawn(site.level, lord, roofed.position(), 8);
        // The roof's underside is 4 above the floor: the 1.4-tall icicle hangs 2.6 up.
        assertEquals(roofed.getY() + 2.6, low.getY(), 1e-5);
        site.tick(6 + 3);
        assertEquals(1000 - 8, roofed.getHealth());
        site.clear();
    }

    /**
     * A respawn anchor clicked near him raises his ice aegis for 40 ticks: an explosion meanwhile
     * bursts it, hurting those around him and not him; once it has run down, a blast hurts him.
     */
    @Test
    void anchorRaisesTheAegis() {
        Site site = arena();
        ServerPlayer player = hardy(site, "clicker", 0, 6);
        player.setGameMode(GameType.CREATIVE);
        ServerPlayer near = hardy(site, "near", 4, 0);
        FrostLordEntity lord = site.spawn(FrostLord.FROST_LORD.get(), 0.5, 1, 0.5);
        site.fill(0, 1, 8, 0, 1, 8, Blocks.RESPAWN_ANCHOR).useOn(player, 0, 1, 8);
        assertTrue(lord.hasAegis());
        float full = lord.getHealth();
        site.level.explode(null, lord.getX(), lord.getY() + 1, lord.getZ(), 4, Level.ExplosionInteraction.BLOCK);
        assertEquals(full, lord.getHealth());
        assertTrue(near.getHealth() < 1000, "the burst spared the player near him");
        site.tick(40);
        assertFalse(lord.hasAegis());
        site.level.explode(null, lord.getX(), lord.getY() + 1, lord.getZ(), 4, Level.ExplosionInteraction.BLOCK);
        assertTrue(lord.getHealth() < full, "the blast did not reach him");
        site.clear();
    }

    /**
     * Kept off a player by a wall too high to step over, he charges and crashes into it; stunned,
     * he takes blows half again as hard, and no longer once he has come to.
     */
    @Test
    void chargeCrashesIntoAWall() {
        Site site = arena().fill(-20, 1, 6, 20, 2, 6, Blocks.STONE);
        hardy(site, "walled", 0, 16);
        FrostLordEntity lord = site.spawn(FrostLord.FROST_LORD.get(), 0.5, 1, 0.5);
        Set<Action> attacks = EnumSet.noneOf(Action.class);
        for (int i = 0; i < 3000 && lord.getAction() != Action.STUNNED; i++) {
            site.tick(1);
            attacks.add(lord.getAction());
        }
        assertTrue(attacks.containsAll(EnumSet.of(Action.CHARGE, Action.STUNNED)), "attacks " + attacks);
        float before = lord.getHealth();
        lord.hurtServer(site.level, site.level.damageSources().magic(), 10);
        assertEquals(before - 15, lord.getHealth(), 1e-3);
        for (int i = 0; i < 60 && lord.getAction() == Action.STUNNED; i++) site.tick(1);
        before = lord.getHealth();
        lord.damageCooldownTime = 0;
        lord.hurtServer(site.level, site.level.damageSources().magic(), 10);
        assertEquals(before - 10, lord.getHealth(), 1e-3);
        site.clear();
    }
}
