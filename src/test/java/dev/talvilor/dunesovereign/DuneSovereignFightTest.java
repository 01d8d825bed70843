/*
 * The Dune Sovereign's fight, as a survival player meets it: hatched from its egg it takes the
 * player as its target and runs its attacks in turn; held at half health it shifts into phase two,
 * its pylons whole again; killed, it plays its death out and is gone, its storms with it. Then the
 * rules the fight rests on: its pylons taking a pickaxe and passing a share on, refusing other
 * blows, grounding it when all are broken; and the explosives it braces against.
 */
package dev.talvilor.dunesovereign;

import dev.talvilor.Site;
import dev.talvilor.dunesovereign.DuneSovereignEntity.Action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class DuneSovereignFightTest {

    /**
     * A sand field 3 deep, 61 wide, on stone its funnels' reshaping cannot dig through, walled in
     * with barriers 4 high so no blow throws a player off it.
     */
    private static Site field() {
        return new Site().fill(-31, -3, -31, 31, 4, 31, Blocks.BARRIER).fill(-30, -3, -30, 30, -3, 30, Blocks.STONE)
                .fill(-30, -2, -30, 30, 0, 30, Blocks.SAND).fill(-30, 1, -30, 30, 4, 30, Blocks.AIR);
    }

    private static ServerPlayer hardy(Site site, String name, int x, int z) {
        return Site.hardy(site.player(name, x, z, 0, 0));
    }

    /** The player hatches a Sovereign from its spawn egg on the floor 14 blocks ahead. */
    private static DuneSovereignEntity hatch(Site site, ServerPlayer player) {
        return site.hatch(player, DuneSovereign.DUNE_SOVEREIGN_SPAWN_EGG.get(), DuneSovereignEntity.class, 0, 0, 14);
    }

    /** A Sovereign without AI standing on the floor at the offset, facing +z, its pylons placed. */
    private static DuneSovereignEntity frozen(Site site, int x, int z) {
        DuneSovereignEntity boss = site.still(DuneSovereign.DUNE_SOVEREIGN.get(), x + 0.5, 1, z + 0.5);
        site.tick(1);
        return boss;
    }

    @Test
    void fightsASurvivalPlayer() {
        Site site = field();
        ServerPlayer player = hardy(site, "prey", 0, 0);
        DuneSovereignEntity boss = hatch(site, player);
        Set<Action> attacks = EnumSet.noneOf(Action.class);
        for (int i = 0; i < 2000 && (attacks.size() < 4 || player.getHealth() == 1000); i++) {
            site.tick(1);
            if (boss.getAction() != Action.NONE) attacks.add(boss.getAction());
        }
        assertSame(player, boss.getTarget());
        assertEquals(EnumSet.of(Action.SLAM, Action.FUNNEL_CAST, Action.GLASS_RAIN, Action.SHARD_VOLLEY), attacks);
        assertTrue(player.getHealth() < 1000, "the player was never hurt");
        site.clear();
    }

    /**
     * Held at half health, it shifts: no blow lands during the shift, and on its 27th tick it
     * enters phase two, faster and with its pylons whole. Killed, it plays its death for 75 ticks
     * and is removed; a storm it raised goes at once.
     */
    @Test
    void phaseTwoAtHalfThenDeath() {
        Site site = field();
        ServerPlayer player = hardy(site, "slayer", 0, 0);
        DuneSovereignEntity boss = hatch(site, player);
        site.tick(2);
        var blow = site.level.damageSources().generic();
        assertTrue(boss.hurtServer(site.level, blow, 2000));
        assertEquals(325, boss.getHealth());
        site.tick(1);
        assertEquals(Action.PHASE_SHIFT, boss.getAction());
        boss.setInvulnerableTime(0);
        assertFalse(boss.hurtServer(site.level, blow, 100));
        site.tick(25);
        assertEquals(1, boss.getPhase());
        site.tick(1);
        assertEquals(2, boss.getPhase());
        assertEquals(4, boss.intactObelisks());
        assertEquals(0.27 * 1.2, boss.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-6);

        for (int i = 0; i < 60 && boss.getAction() == Action.PHASE_SHIFT; i++) site.tick(1);
        SandstormFunnel funnel = SandstormFunnel.spawn(site.level, boss, boss.position().add(6, 0, 0), 3, 0);
        boss.setInvulnerableTime(0);
        assertTrue(boss.hurtServer(site.level, site.level.damageSources().fellOutOfWorld(), 2000));
        assertTrue(boss.isDeadOrDying());
        assertEquals(Action.DYING, boss.getAction());
        assertTrue(funnel.isRemoved());
        site.tick(74);
        assertFalse(boss.isRemoved());
        site.tick(1);
        assertTrue(boss.isRemoved());
        site.clear();
    }

    /**
     * A player's pickaxe on a pylon cracks it and bleeds a quarter of the blow into the body; a
     * sword on it is turned away, an arrow glances off it, and a frontal sword blow on the body is
     * turned away too. Its 36 health
     * gone, a pylon breaks; with all four broken the Sovereign is grounded, and rises 130 ticks later with
     * its pylons reformed.
     */
    @Test
    void pylonsTakeThePickaxe() {
        Site site = field();
        DuneSovereignEntity boss = frozen(site, 0, 0);
        ServerPlayer miner = site.player("miner", 0, 5, 180, 0);
        miner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.NETHERITE_PICKAXE));
        ServerPlayer fencer = site.player("fencer", 0, 5, 180, 0);
        fencer.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.NETHERITE_SWORD));
        float full = boss.getHealth();

        fencer.attack(boss.getParts()[0]);
        fencer.attack(boss);
        Arrow arrow = new Arrow(site.level, fencer, new ItemStack(Items.ARROW), null);
        arrow.setPos(boss.getParts()[2].position().add(0, 1, 1));
        assertFalse(boss.getParts()[2].hurtServer(site.level, site.level.damageSources().arrow(arrow, fencer), 10));
        assertTrue(arrow.getDeltaMovement().y >= 0.25, "not turned away");
        assertEquals(full, boss.getHealth());
        miner.attack(boss.getParts()[1]);
        assertTrue(boss.getHealth() < full, "no bleed");
        assertSame(miner, boss.getLastHurtByMob());
        for (int pylon = 0; pylon < 4; pylon++) {
            for (int blow = 0; blow < 20 && !boss.isObeliskBroken(pylon); blow++) {
                site.tick(9);
                miner.attack(boss.getParts()[pylon]);
            }
            assertTrue(boss.isObeliskBroken(pylon), "pylon " + pylon);
        }
        assertTrue(boss.isGrounded());
        assertFalse(boss.getParts()[0].isPickable());
        // Grounded, it lies 130 ticks, then rises, its pylons whole by the rise's 24th tick.
        boss.setNoAi(false);
        miner.discard();
        fencer.discard();
        site.tick(130 + 24);
        assertEquals(Action.RISE, boss.getAction());
        assertEquals(4, boss.intactObelisks());
        site.clear();
    }

    /**
     * An end crystal set down near it braces it: the next blast does a quarter, at most 14, and it
     * answers with shards. Once the brace is over, a respawn anchor clicked near it braces it again.
     */
    @Test
    void bracesAgainstExplosives() {
        Site site = field();
        ServerPlayer player = hardy(site, "bomber", 0, 0);
        DuneSovereignEntity boss = frozen(site, 0, 6);
        site.level.addFreshEntity(new EndCrystal(site.level, player.getX(), player.getY(), player.getZ()));
        assertEquals(50, boss.braceTicks);
        float full = boss.getHealth();
        boss.hurtServer(site.level, site.level.damageSources().explosion(player, player), 200);
        assertTrue(full - boss.getHealth() <= 14, "lost " + (full - boss.getHealth()));
        assertEquals(3, site.level.getEntitiesOfClass(GlassShard.class, boss.getBoundingBox().inflate(4)).size());
        site.tick(50);
        assertEquals(0, boss.braceTicks);
        site.fill(2, 1, 0, 2, 1, 0, Blocks.RESPAWN_ANCHOR).useOn(player, 2, 1, 0);
        assertEquals(50, boss.braceTicks);
        site.clear();
    }
}
