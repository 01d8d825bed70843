/*
 * The Undermaw's fight, as a survival player meets it: hatched from its egg it takes the player as
 * its target and runs its attacks in turn (idle underground, it takes a player who comes to stand
 * over it); at half health it roars into phase two; killed, it plays its death out and is gone.
 * Then the rules the fight rests on: hits on its parts passed on to the worm (or not, when the part
 * is buried), the mace smasher caught, and the rocks, bombs and bleeding it leaves on its foes.
 */
package dev.talvilor.undermaw;

import dev.talvilor.Site;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;
import java.util.Set;

import dev.talvilor.undermaw.UndermawEntity.Action;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class UndermawFightTest {

    /** A stone field 7 deep, 61 wide, walled in with barriers 4 high so no blow throws a player off it. */
    private static Site field() {
        return new Site().fill(-31, -6, -31, 31, 4, 31, Blocks.BARRIER).fill(-30, -6, -30, 30, 0, 30, Blocks.STONE)
                .fill(-30, 1, -30, 30, 4, 30, Blocks.AIR);
    }

    private static ServerPlayer hardy(Site site, String name, int x, int z) {
        return Site.hardy(site.player(name, x, z, 0, 0));
    }

    /** The player hatches an Undermaw from its spawn egg on the floor 12 blocks ahead. */
    private static UndermawEntity hatch(Site site, ServerPlayer player) {
        return site.hatch(player, Undermaw.UNDERMAW_SPAWN_EGG.get(), UndermawEntity.class, 0, 0, 12);
    }

    /** A worm without AI, its head 9 above the floor at the offset and its body hanging straight down. */
    private static UndermawEntity frozen(Site site, int x, int z) {
        UndermawEntity worm = Undermaw.UNDERMAW.get().create(site.level, EntitySpawnReason.MOB_SUMMONED);
        worm.snapTo(site.origin.getX() + x + 0.5, site.origin.getY() + 8, site.origin.getZ() + z + 0.5, 0, -80);
        worm.setNoAi(true);
        worm.resetBody(new Vec3(0, -1, 0));
        site.level.addFreshEntity(worm);
        site.tick(1);
        return worm;
    }

    @Test
    void fightsASurvivalPlayer() {
        Site site = field();
        ServerPlayer player = hardy(site, "prey", 0, 0);
        UndermawEntity worm = hatch(site, player);
        Set<Action> attacks = EnumSet.noneOf(Action.class);
        for (int i = 0; i < 1500 && (attacks.size() < 3 || player.getHealth() == 1000); i++) {
            site.tick(1);
            if (worm.getAction() != Action.NONE) attacks.add(worm.getAction());
        }
        assertSame(player, worm.getTarget());
        assertTrue(attacks.size() >= 3, "attacks " + attacks);
        assertTrue(player.getHealth() < 1000, "the player was never hurt");
        site.clear();
    }

    /** Hatched by a creative player, the worm idles underground; a survival player standing over it becomes its target. */
    @Test
    void takesAPlayerStandingOverIt() {
        Site site = field();
        ServerPlayer builder = site.player("builder", -20, 0, 0, 0);
        builder.setGameMode(GameType.CREATIVE);
        UndermawEntity worm = site.hatch(builder, Undermaw.UNDERMAW_SPAWN_EGG.get(), UndermawEntity.class, -20, 0, 12);
        site.tick(200);
        assertNull(worm.getTarget());
        assertTrue(worm.isPartBuried(0), "the head is out of the ground");
        ServerPlayer walker = site.player("walker", worm.getX() - site.origin.getX(), 1, worm.getZ() - site.origin.getZ(), 0, 0);
        assertTrue(site.until(100, () -> worm.getTarget() == walker), "the walker over the worm was never taken");
        site.clear();
    }

    /** The worm holds at half health until it has roared (no hit lands meanwhile); in phase two it can be killed. */
    @Test
    void phaseTwoAtHalfThenDeath() {
        Site site = field();
        ServerPlayer player = hardy(site, "slayer", 0, 0);
        UndermawEntity worm = hatch(site, player);
        site.tick(2);
        assertTrue(worm.hurtServer(site.level, site.level.damageSources().playerAttack(player), 2000));
        assertEquals(450, worm.getHealth());
        site.tick(1);
        assertEquals(Action.ROAR, worm.getAction());
        assertFalse(worm.hurtServer(site.level, site.level.damageSources().playerAttack(player), 100));
        site.tick(43);
        assertEquals(1, worm.getPhase());
        site.tick(1);
        assertEquals(2, worm.getPhase());
        for (int i = 0; i < 100 && worm.getAction() == Action.ROAR; i++) site.tick(1);
        assertTrue(worm.hurtServer(site.level, site.level.damageSources().playerAttack(player), 2000));
        assertTrue(worm.isDeadOrDying());
        assertEquals(Action.DYING, worm.getAction());
        site.tick(129);
        assertFalse(worm.isRemoved());
        site.tick(1);
        assertTrue(worm.isRemoved());
        site.clear();
    }

    /**
     * A frozen worm hanging head-up out of deep stone: a blow on a part out in the open reaches
     * the worm and is credited to the striker, a second at once on the same part does not, and a
     * part in the stone cannot be struck.
     */
    @Test
    void partsPassHitsOn() {
        Site site = new Site().fill(-3, -30, -3, 3, 0, 3, Blocks.STONE);
        ServerPlayer player = site.player("striker", 2, 2, 0, 0);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.NETHERITE_SWORD));
        UndermawEntity worm = frozen(site, 0, 0);

        float full = worm.getHealth();
        player.attack(worm.parts()[1]);
        float hit = full - worm.getHealth();
        assertTrue(hit > 0, "no damage");
        assertSame(player, worm.getLastHurtByMob());
        player.attack(worm.parts()[1]);
        assertEquals(full - hit, worm.getHealth());
        player.attack(worm.parts()[2]);
        assertTrue(worm.getHealth() < full - hit);
        float now = worm.getHealth();
        assertTrue(worm.isPartBuried(14));
        player.attack(worm.parts()[15]);
        assertEquals(now, worm.getHealth());
        site.clear();
    }

    /** Laid hanging down, then its head moved 3 blocks sideways: the body follows the move, then goes on down. */
    @Test
    void bodyGoesOnDownPastASideStep() {
        Site site = field();
        UndermawEntity worm = frozen(site, 0, 0);
        double x = worm.getX();
        worm.setPos(x + 3, worm.getY(), worm.getZ());
        site.tick(1);
        Vec3 tail = worm.segment(14);
        assertEquals(x, tail.x, 1e-6);
        assertTrue(tail.y < worm.head().y - 5, "the tail at " + tail);
        site.clear();
    }

    /** A mace wielder falling onto the worm's head is the one it surges at and grabs, not the one it hunted. */
    @Test
    void catchesTheSmasher() {
        Site site = field();
        ServerPlayer walker = site.player("walker", -20, 0, 0, 0);
        ServerPlayer smasher = site.player("smasher", 2, 0, 0, 0);
        smasher.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.MACE));
        UndermawEntity worm = site.spawn(Undermaw.UNDERMAW.get(), 0.5, 1, 0.5);
        // The walker struck first, so the worm turns on the walker.
        walker.attack(worm.parts()[0]);
        smasher.setPos(smasher.position().add(0, 12, 0));
        smasher.setDeltaMovement(0, -0.5, 0);
        site.tick(1);
        assertEquals(Action.CATCH, worm.getAction());
        float walkerHealth = walker.getHealth();
        for (int i = 0; i < 20 && worm.held() == null; i++) site.tick(1);
        assertSame(smasher, worm.held());
        assertEquals(walkerHealth, walker.getHealth());
        site.clear();
    }

    /**
     * A rock spat from inside its head flies out through its own body and strikes the player,
     * credited to the worm; the bleeding a bite leaves takes 1 health every 25 ticks, every 12 at
     * level II.
     */
    @Test
    void rocksAndBleeding() {
        Site site = field();
        ServerPlayer player = hardy(site, "target", 0, 0);
        UndermawEntity worm = frozen(site, 0, 12);
        UndermawSpit.shoot(site.level, worm, worm.head(), player, 0, 7f, false);
        for (int i = 0; i < 40 && player.getHealth() == 1000; i++) site.tick(1);
        assertEquals(993, player.getHealth());
        assertSame(worm, player.getLastHurtByMob());

        site.tick(20);
        player.addEffect(new MobEffectInstance(Undermaw.LACERATED, 100, 0), worm);
        site.tick(100);
        assertEquals(989, player.getHealth());
        player.addEffect(new MobEffectInstance(Undermaw.LACERATED, 48, 1), worm);
        site.tick(48);
        assertEquals(985, player.getHealth());
        site.clear();
    }

    /**
     * Its gullet bomb blows up on the player and not on the worm beside it; an end crystal set
     * down near it braces it, so the next blast does a quarter, and marks the player for its answer.
     */
    @Test
    void explosives() {
        Site site = field();
        ServerPlayer player = hardy(site, "bomber", 0, 0);
        UndermawEntity worm = frozen(site, 0, 4);
        float full = worm.getHealth();
        GulletBomb.spit(site.level, worm, worm.maw(), player, false);
        for (int i = 0; i < 60 && player.getHealth() == 1000; i++) site.tick(1);
        assertTrue(player.getHealth() < 1000, "the bomb never went off");
        assertEquals(full, worm.getHealth());

        site.level.addFreshEntity(new EndCrystal(site.level, player.getX() + 1, player.getY(), player.getZ()));
        assertEquals(50, worm.bracedTicks);
        assertSame(player, worm.retaliateAgainst);
        worm.hurtServer(site.level, site.level.damageSources().explosion(player, player), 40);
        assertTrue(full - worm.getHealth() <= 10, "lost " + (full - worm.getHealth()));
        site.clear();
    }
}
