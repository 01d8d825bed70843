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

import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

class FightTest {

    @TempDir
    static Path gameDir;

    private static Launcher game;
    /** What the Bellwether was doing at each of its own blows on a player. */
    private static final Set<Action> BLOWS = EnumSet.noneOf(Action.class);
    /** Whether a soul moth has struck a player. */
    private static boolean mothStruck;

    @BeforeAll
    static void start() {
        game = Launcher.start(gameDir, true);
        NeoForge.EVENT_BUS.addListener(LivingIncomingDamageEvent.class, e -> {
            if (e.getEntity() instanceof ServerPlayer) {
                if (e.getSource().getDirectEntity() instanceof BellwetherEntity boss) BLOWS.add(boss.getAction());
                if (e.getSource().getDirectEntity() instanceof SoulMoth) mothStruck = true;
            }
        });
    }

    @Test
    void bossFightsASurvivalPlayer() {
        Field field = new Field(game).walled();
        ServerPlayer player = sturdy(field.player("hunted", 12, 0, 90));
        BellwetherEntity boss = field.boss(0, 0);
        BLOWS.clear();
        Set<Action> wanted = EnumSet.of(Action.GORE, Action.TOLL, Action.CHARGE);
        for (int t = 0; t < 6000 && !BLOWS.containsAll(wanted); t++) {
            keepAway(field, player, t);
            field.tick(1);
        }
        assertSame(player, boss.getTarget());
        assertTrue(BLOWS.containsAll(wanted), BLOWS.toString());
        assertTrue(player.getHealth() < 1000);
        assertEquals(1, boss.getPhase());
        field.clear();
    }

    /** A blow past half health leaves phase one at half; the shift then opens phase two, with moths. */
    @Test
    void halfHealthBringsPhaseTwo() {
        Field field = new Field(game).walled();
        ServerPlayer player = sturdy(field.player("hunter", 12, 0, 90));
        BellwetherEntity boss = field.boss(0, 0);
        field.tick(1);
        assertTrue(boss.hurtServer(field.level, player.damageSources().playerAttack(player), 300));
        assertEquals(200.0f, boss.getHealth());
        assertEquals(2, boss.getHornDamage());

        field.tick(1);
        assertEquals(Action.PHASE_SHIFT, boss.getAction());
        boss.damageCooldownTime = 0;
        assertFalse(boss.hurtServer(field.level, player.damageSources().playerAttack(player), 50));
        field.tick(28);
        assertEquals(1, boss.getPhase());
        field.tick(1);
        // The crack at shift tick 30: phase two, a third horn gone, a fifth faster.
        assertEquals(2, boss.getPhase());
        assertEquals(3, boss.getHornDamage());
        assertEquals(0.26 * 1.2, boss.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
        field.tick(30);
        assertEquals(Action.NONE, boss.getAction());
        assertEquals(200.0f, boss.getHealth());

        // Phase two releases soul moths, which home on the player and strike.
        mothStruck = false;
        for (int t = 0; t < 6000 && !mothStruck; t++) {
            keepAway(field, player, t);
            field.tick(1);
        }
        assertTrue(mothStruck);
        field.clear();
    }

    /** The head part passes a blow on to the boss; a blow through the bell counts half again. */
    @Test
    void headAndBellTakeHits() {
        Field field = new Field(game);
        BellwetherEntity boss = field.boss(0, 0);
        boss.setNoAi(true);
        boss.getAttribute(Attributes.ARMOR).setBaseValue(0);
        field.tick(1);
        BellwetherPart head = (BellwetherPart) boss.getParts()[0];
        // Facing +z (yaw 0), its head reaches 46 px, about 2.9 blocks, in front of its feet.
        assertEquals(boss.getZ() + 46 / 16.0, head.getZ(), 1e-6);
        assertTrue(head.getBoundingBox().minY > boss.getY() + 1);

        // From the side, level with the head: the blow misses the bell.
        ServerPlayer player = field.player("striker", 4, 46 / 16.0, 90);
        player.attack(head);
        float blow = (float) player.getAttributeValue(Attributes.ATTACK_DAMAGE);
        assertEquals(400.0f - blow, boss.getHealth());

        // Looking down through the bell, 1 block before it, the same blow is worth 1.5 times.
        field.tick(10);
        player.snapTo(boss.getX(), boss.getY() + 1, boss.getZ() + 1.5, 180, 20);
        player.attack(boss);
        assertEquals(400.0f - blow * 2.5f, boss.getHealth(), 1e-4);
        field.clear();
    }

    @Test
    void deathSequencePlaysAndRemovesTheBoss() {
        Field field = new Field(game).walled();
        ServerPlayer player = sturdy(field.player("slayer", 12, 0, 90));
        BellwetherEntity boss = field.boss(0, 0);
        field.tick(1);
        boss.hurtServer(field.level, player.damageSources().playerAttack(player), 300);
        field.tick(61);
        assertEquals(2, boss.getPhase());
        boss.damageCooldownTime = 0;
        assertTrue(boss.hurtServer(field.level, player.damageSources().playerAttack(player), 400));
        assertTrue(boss.isDeadOrDying());
        assertEquals(Action.DYING, boss.getAction());
        BellwetherPart head = (BellwetherPart) boss.getParts()[0];
        assertFalse(head.isPickable());

        field.tick(99);
        assertEquals(99, boss.deathTime);
        assertFalse(boss.isRemoved());
        assertEquals(Action.DYING, boss.getAction());
        field.tick(1);
        assertTrue(boss.isRemoved());
        field.clear();
    }

    /** It never takes a creative player as its target; fall damage, poison and wither do nothing to it. */
    @Test
    void whatItIgnores() {
        Field field = new Field(game);
        ServerPlayer builder = field.player("builder", 6, 0, 90);
        builder.setGameMode(GameType.CREATIVE);
        BellwetherEntity boss = field.boss(0, 0);
        field.tick(200);
        assertNull(boss.getTarget());
        assertEquals(Action.NONE, boss.getAction());

        assertFalse(boss.hurtServer(field.level, boss.damageSources().fall(), 50));
        assertFalse(boss.addEffect(new MobEffectInstance(MobEffects.POISON, 100)));
        assertFalse(boss.addEffect(new MobEffectInstance(MobEffects.WITHER, 100)));
        assertTrue(boss.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 100)));
        assertEquals(400.0f, boss.getHealth());
        field.clear();
    }

    /** The player runs to the far corner every eight seconds, so the boss must close in again. */
    private static void keepAway(Field field, ServerPlayer player, int t) {
        if (t % 160 == 0) {
            int c = t % 320 == 0 ? 15 : -15;
            player.teleportTo(field.origin.getX() + 0.5 + c, field.origin.getY() + 1, field.origin.getZ() + 0.5 + c);
        }
    }

    /** A player that lasts the fight: 1000 health. */
    private static ServerPlayer sturdy(ServerPlayer player) {
        player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
        player.setHealth(1000);
        return player;
    }
}
