/*
 * The Stiltmother's fight against survival players: raised by its spawn egg, it takes the nearest
 * player as its target and runs its attacks on it until it is dead; held in a pen, it spits webs at
 * a player out of its reach. Its parts take a player's blows and pass them on; three broken legs
 * bring it down, when its body takes double, until it rises. At half health in phase one it stops,
 * screeches into phase two and calls its brood; killed, it lies dying for 70 ticks and is gone.
 * (Its bar following its health is seen on the client, in client/StiltmotherClientTest.)
 */
package dev.talvilor.stiltmother;

import dev.talvilor.Site;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.spider.CaveSpider;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class FightTest {

    /** Raised by its egg, it targets the player 8 blocks off and attacks it, more than one way, until it is dead. */
    @Test
    void attacksItsTargetUntilDead() {
        Site site = arena();
        ServerPlayer player = site.player("hunter", 0, 8, 180, 0);
        StiltmotherEntity boss = site.hatch(player, Stiltmother.STILTMOTHER_SPAWN_EGG.get(), StiltmotherEntity.class, 0, 0, 0);

        Set<StiltmotherEntity.Action> hurtBy = EnumSet.noneOf(StiltmotherEntity.Action.class);
        for (int t = 0; t < 2400 && player.isAlive(); t++) {
            float health = player.getHealth();
            site.tick(1);
            if (player.getHealth() < health) hurtBy.add(boss.getAction());
        }
        assertFalse(player.isAlive());
        assertSame(boss, player.getLastHurtByMob());
        assertTrue(hurtBy.size() >= 2, hurtBy.toString());
        site.clear();
    }

    /**
     * Penned in by a barrier ring three high, with the player 11 blocks off, out of its legs' reach,
     * it spits: the web shot hurts the player by 4, slows it (Slowness IV) and bursts.
     */
    @Test
    void spitsWebsAtAPlayerOutOfReach() {
        Site site = arena().fill(-3, 1, -3, 3, 3, 3, Blocks.BARRIER).fill(-2, 1, -2, 2, 3, 2, Blocks.AIR);
        StiltmotherEntity boss = site.spawn(Stiltmother.STILTMOTHER.get(), 0.5, 1, 0.5);
        ServerPlayer player = site.player("archer", 0, 12, 180, 0);
        for (int t = 0; t < 600 && player.getHealth() == player.getMaxHealth(); t++) {
            site.tick(1);
        }
        assertEquals(StiltmotherEntity.Action.SPIT, boss.getAction());
        assertEquals(16.0f, player.getHealth());
        MobEffectInstance slow = player.getEffect(MobEffects.SLOWNESS);
        assertNotNull(slow);
        assertEquals(3, slow.getAmplifier());
        assertTrue(site.all(WebShot.class).isEmpty());
        site.clear();
    }

    /**
     * In phase one a player's blow leaves it at half health, whence it screeches (taking no blows)
     * into phase two at frame 20: faster, its brood of two called on its target, the player near
     * it thrown back. Below half now, a killing blow lays it dying; 70 ticks later it is gone.
     */
    @Test
    void halfHealthBringsPhaseTwoAndDeathEndsIt() {
        Site site = arena();
        StiltmotherEntity boss = site.spawn(Stiltmother.STILTMOTHER.get(), 0.5, 1, 0.5);
        ServerPlayer player = site.player("hunter", 0, 6, 180, 0);
        for (int t = 0; t < 200 && boss.getTarget() != player; t++) site.tick(1);
        assertSame(player, boss.getTarget());
        Entity thorax = boss.getParts()[8];

        blow(player, thorax, 400.0);
        assertEquals(225.0f, boss.getHealth());
        site.tick(1);
        assertEquals(StiltmotherEntity.Action.SCREECH, boss.getAction());
        site.tick(10);
        assertEquals(0.0f, blow(player, thorax, 10.0));
        double near = player.distanceTo(boss);
        site.tick(9);
        assertEquals(2, boss.getPhase());
        assertEquals(0.30 * 1.2, boss.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
        List<CaveSpider> brood = site.all(CaveSpider.class);
        assertEquals(2, brood.size());
        assertTrue(brood.stream().allMatch(spider -> spider.getTarget() == player));
        assertTrue(player.distanceTo(boss) > near + 1.0, player.distanceTo(boss) + " from " + near);
        site.tick(20);
        assertEquals(StiltmotherEntity.Action.NONE, boss.getAction());

        blow(player, thorax, 10.0);
        assertTrue(boss.getHealth() < 225.0f);
        site.tick(10);
        blow(player, thorax, 400.0);
        assertTrue(boss.isDeadOrDying());
        assertEquals(StiltmotherEntity.Action.DYING, boss.getAction());
        site.tick(69);
        assertFalse(boss.isRemoved());
        site.tick(1);
        assertTrue(boss.isRemoved());
        assertTrue(site.all(StiltmotherEntity.class).isEmpty());
        site.clear();
    }

    /** A 41x41 stone floor walled in by barriers three high. */
    private static Site arena() {
        return new Site().fill(-21, 0, -21, 21, 3, 21, Blocks.BARRIER).fill(-20, 1, -20, 20, 3, 20, Blocks.AIR)
                .fill(-20, 0, -20, 20, 0, 20, Blocks.STONE);
    }

    /**
     * A player's blows on the parts: a leg passes 60% on to the body and breaks at 45 (a stagger),
     * and takes no more blows; three broken legs bring the body down, where the thorax takes double
     * until it rises, 140 ticks later.
     */
    @Test
    void partsTakeBlowsAndThreeBrokenLegsBringItDown() {
        Site site = arena();
        StiltmotherEntity boss = site.spawn(Stiltmother.STILTMOTHER.get(), 0.5, 1, 0.5);
        // A creative player, whom the boss leaves alone.
        ServerPlayer player = site.player("smith", 0, 6, 180, 0);
        player.setGameMode(GameType.CREATIVE);
        site.tick(1);
        // Blows of 10 and more lose the same share to the boss's armour, so its losses compare
        // as the blows do.
        StiltmotherPart thorax = (StiltmotherPart) boss.getParts()[8];
        float standing = blow(player, thorax, 10.0);
        assertTrue(standing > 0.0f);

        site.tick(10);
        StiltmotherPart leg = (StiltmotherPart) boss.getParts()[0];
        assertEquals(3.0f * standing, blow(player, leg, 50.0), 0.01f);
        assertTrue(boss.isLegBroken(0) && boss.brokenLegCount() == 1);
        site.tick(1);
        assertEquals(StiltmotherEntity.Action.STAGGER, boss.getAction());
        site.tick(10);
        assertEquals(0.0f, blow(player, leg, 50.0));

        for (int i : new int[] {1, 2}) {
            site.tick(10);
            blow(player, boss.getParts()[i], 50.0);
        }
        site.tick(1);
        assertEquals(StiltmotherEntity.Action.COLLAPSE, boss.getAction());
        site.tick(10);
        assertEquals(2.0f * standing, blow(player, thorax, 10.0), 0.01f);
        site.tick(139);
        assertEquals(StiltmotherEntity.Action.RISE, boss.getAction());
        site.clear();
    }

    /** The health the boss loses to the player's blow of the strength on the part. */
    private static float blow(ServerPlayer player, Entity part, double strength) {
        StiltmotherEntity boss = ((StiltmotherPart) part).getParent();
        player.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(strength);
        float health = boss.getHealth();
        player.attack(part);
        return health - boss.getHealth();
    }
}
