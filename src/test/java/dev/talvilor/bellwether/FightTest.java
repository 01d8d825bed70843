/*
 * The Bellwether's fight against a survival player, run by the server's ticks: it takes the
 * player as its target and strikes with gore, toll and charge in turn; half health holds phase one
 * and brings the phase shift, after which phase two adds the soul moths; its head takes and
 * passes on hits, the bell takes more, and when killed its death sequence plays before it is
 * removed. Then the rules those rest on: who it will not fight, what it will not take.
 */
package dev.talvilor.bellwether;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talvilor.bellwether.BellwetherEntity.Action;

import dev.talvilor.Site;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FightTest {

    /** What the Bellwether was doing at each of its own blows on a player. */
    private static final Set<Action> BLOWS = EnumSet.noneOf(Action.class);
    /** Whether a soul moth has struck a player. */
    private static boolean mothStruck;

    @BeforeAll
    static void start() {
        // The game first, so the mod's own listeners come before this one.
        Site.game();
        NeoForge.EVENT_BUS.addListener(LivingIncomingDamageEvent.class, e -> {
            if (e.getEntity() instanceof ServerPlayer) {
                if (e.getSource().getDirectEntity() instanceof BellwetherEntity boss) BLOWS.add(boss.getAction());
                if (e.getSource().getDirectEntity() instanceof SoulMoth) mothStruck = true;
            }
        });
    }

    @Test
    void bossFightsASurvivalPlayer() {
        Site site = walled();
        ServerPlayer player = Site.hardy(site.player("hunted", 12, 0, 90, 0));
        BellwetherEntity boss = site.spawn(Bellwether.BELLWETHER.get(), 0.5, 1, 0.5);
        BLOWS.clear();
        Set<Action> wanted = EnumSet.of(Action.GORE, Action.TOLL, Action.CHARGE);
        for (int t = 0; t < 6000 && !BLOWS.containsAll(wanted); t++) {
            keepAway(site, player, t);
            site.tick(1);
        }
        assertSame(player, boss.getTarget());
        assertTrue(BLOWS.containsAll(wanted), BLOWS.toString());
        assertTrue(player.getHealth() < 1000);
        assertEquals(1, boss.getPhase());
        site.clear();
    }

    /** A blow past half health leaves phase one at half; the shift then opens phase two, with moths. */
    @Test
    void halfHealthBringsPhaseTwo() {
        Site site = walled();
        ServerPlayer player = Site.hardy(site.player("hunter", 12, 0, 90, 0));
        BellwetherEntity boss = site.spawn(Bellwether.BELLWETHER.get(), 0.5, 1, 0.5);
        site.tick(1);
        assertTrue(boss.hurtServer(site.level, player.damageSources().playerAttack(player), 300));
        assertEquals(200.0f, boss.getHealth());
        assertEquals(2, boss.getHornDamage());

        site.tick(1);
        assertEquals(Action.PHASE_SHIFT, boss.getAction());
        boss.damageCooldownTime = 0;
        assertFalse(boss.hurtServer(site.level, player.damageSources().playerAttack(player), 50));
        site.tick(28);
        assertEquals(1, boss.getPhase());
        site.tick(1);
        // The crack at shift tick 30: phase two, a third horn gone, a fifth faster.
        assertEquals(2, boss.getPhase());
        assertEquals(3, boss.getHornDamage());
        assertEquals(0.26 * 1.2, boss.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
        site.tick(30);
        assertEquals(Action.NONE, boss.getAction());
        assertEquals(200.0f, boss.getHealth());

        // Phase two releases soul moths, which home on the player and strike.
        mothStruck = false;
        for (int t = 0; t < 6000 && !mothStruck; t++) {
            keepAway(site, player, t);
            site.tick(1);
        }
        assertTrue(mothStruck);
        site.clear();
    }

    /** The head part passes a blow on to the boss; a blow through the bell counts half again. */
    @Test
    void headAndBellTakeHits() {
        Site site = SummonTest.floor();
        BellwetherEntity boss = site.spawn(Bellwether.BELLWETHER.get(), 0.5, 1, 0.5);
        boss.setNoAi(true);
        boss.getAttribute(Attributes.ARMOR).setBaseValue(0);
        site.tick(1);
        BellwetherPart head = (BellwetherPart) boss.getParts()[0];
        // Facing +z (yaw 0), its head reaches 46 px, about 2.9 blocks, in front of its feet.
        assertEquals(boss.getZ() + 46 / 16.0, head.getZ(), 1e-6);
        assertTrue(head.getBoundingBox().minY > boss.getY() + 1);

        // From the side, level with the head: the blow misses the bell.
        ServerPlayer player = site.player("striker", 4, 3, 90, 0);
        player.snapTo(player.getX(), player.getY(), head.getZ(), 90, 0);
        player.attack(head);
        float blow = (float) player.getAttributeValue(Attributes.ATTACK_DAMAGE);
        assertEquals(400.0f - blow, boss.getHealth());

        // Looking down through the bell, 1 block before it, the same blow is worth 1.5 times.
        site.tick(10);
        player.snapTo(boss.getX(), boss.getY() + 1, boss.getZ() + 1.5, 180, 20);
        player.attack(boss);
        assertEquals(400.0f - blow * 2.5f, boss.getHealth(), 1e-4);
        site.clear();
    }

    @Test
    void deathSequencePlaysAndRemovesTheBoss() {
        Site site = walled();
        ServerPlayer player = Site.hardy(site.player("slayer", 12, 0, 90, 0));
        BellwetherEntity boss = site.spawn(Bellwether.BELLWETHER.get(), 0.5, 1, 0.5);
        site.tick(1);
        boss.hurtServer(site.level, player.damageSources().playerAttack(player), 300);
        site.tick(61);
        assertEquals(2, boss.getPhase());
        boss.damageCooldownTime = 0;
        assertTrue(boss.hurtServer(site.level, player.damageSources().playerAttack(player), 400));
        assertTrue(boss.isDeadOrDying());
        assertEquals(Action.DYING, boss.getAction());
        BellwetherPart head = (BellwetherPart) boss.getParts()[0];
        assertFalse(head.isPickable());

        site.tick(99);
        assertEquals(99, boss.deathTime);
        assertFalse(boss.isRemoved());
        assertEquals(Action.DYING, boss.getAction());
        site.tick(1);
        assertTrue(boss.isRemoved());
        site.clear();
    }

    /** It never takes a creative player as its target; fall damage, poison and wither do nothing to it. */
    @Test
    void whatItIgnores() {
        Site site = SummonTest.floor();
        ServerPlayer builder = site.player("builder", 6, 0, 90, 0);
        builder.setGameMode(GameType.CREATIVE);
        BellwetherEntity boss = site.spawn(Bellwether.BELLWETHER.get(), 0.5, 1, 0.5);
        site.tick(200);
        assertNull(boss.getTarget());
        assertEquals(Action.NONE, boss.getAction());

        assertFalse(boss.hurtServer(site.level, boss.damageSources().fall(), 50));
        assertFalse(boss.addEffect(new MobEffectInstance(MobEffects.POISON, 100)));
        assertFalse(boss.addEffect(new MobEffectInstance(MobEffects.WITHER, 100)));
        assertTrue(boss.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 100)));
        assertEquals(400.0f, boss.getHealth());
        site.clear();
    }

    /** The player runs to the far corner every eight seconds, so the boss must close in again. */
    private static void keepAway(Site site, ServerPlayer player, int t) {
        if (t % 160 == 0) {
            int c = t % 320 == 0 ? 15 : -15;
            site.teleport(player, 0.5 + c, 1, 0.5 + c);
        }
    }

    /** The floor with a stone wall 12 high round its edge, which nothing the fight throws clears. */
    private static Site walled() {
        return SummonTest.floor().fill(-20, 1, -20, 20, 12, -20, Blocks.STONE).fill(-20, 1, 20, 20, 12, 20, Blocks.STONE)
                .fill(-20, 1, -19, -20, 12, 19, Blocks.STONE).fill(20, 1, -19, 20, 12, 19, Blocks.STONE);
    }
}
