/*
 * The Spore Warden's fight, as a survival player meets it: hatched from its egg it takes the
 * player as its target and runs its attacks in turn; held at half health it shifts into phase two;
 * killed, it plays its death out, takes its shrooms with it and is gone. Then the rules the fight
 * rests on: its orbs, roots and shrooms passing hits on, and the counters to explosives.
 */
package dev.talvilor.sporewarden;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talvilor.Site;
import dev.talvilor.sporewarden.SporeWardenEntity.Action;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class SporeWardenFightTest {

    /** A stone field 3 deep, 41 wide, walled in with barriers 4 high so no blow throws a player off it. */
    private static Site field() {
        return new Site().fill(-20, -2, -20, 20, 0, 20, Blocks.STONE).fill(-20, 1, -20, 20, 4, 20, Blocks.BARRIER)
                .fill(-19, 1, -19, 19, 4, 19, Blocks.AIR);
    }

    /** A survival player who can take many blows. */
    private static ServerPlayer hardy(Site site, String name, int x, int z) {
        return Site.hardy(site.player(name, x, z, 0, 0));
    }

    /** The player hatches a Spore Warden from its spawn egg on the floor at the offset. */
    private static SporeWardenEntity hatch(Site site, ServerPlayer player, int x, int z) {
        return site.hatch(player, SporeWarden.SPORE_WARDEN_SPAWN_EGG.get(), SporeWardenEntity.class, x, 0, z);
    }

    @Test
    void fightsASurvivalPlayer() {
        Site site = field();
        ServerPlayer player = hardy(site, "prey", 0, 0);
        SporeWardenEntity warden = hatch(site, player, 0, 12);
        Set<Action> attacks = EnumSet.noneOf(Action.class);
        for (int i = 0; i < 2000 && (attacks.size() < 4 || player.getHealth() == 1000); i++) {
            // Every eight seconds the player runs to a far corner, so the warden must close in again.
            if (i % 160 == 159) {
                int c = i % 320 == 159 ? 15 : -15;
                site.teleport(player, c + 0.5, 1, c + 0.5);
            }
            site.tick(1);
            if (warden.getAction() != Action.NONE && attacks.isEmpty()) assertSame(player, warden.getTarget());
            if (warden.getAction() != Action.NONE) attacks.add(warden.getAction());
        }
        assertTrue(attacks.size() >= 4, "attacks " + attacks);
        assertTrue(player.getHealth() < 1000, "the player was never hurt");
        site.clear();
    }

    /** Held at half health, it shifts into phase two (no hit lands meanwhile); then it can be killed, and its shrooms go with it. */
    @Test
    void phaseTwoAtHalfThenDeath() {
        Site site = field();
        ServerPlayer player = hardy(site, "slayer", 0, 0);
        SporeWardenEntity warden = hatch(site, player, 0, 12);
        site.tick(2);
        assertTrue(warden.hurtServer(site.level, site.level.damageSources().playerAttack(player), 2000));
        assertEquals(330, warden.getHealth());
        site.tick(1);
        assertEquals(Action.PHASE_SHIFT, warden.getAction());
        assertFalse(warden.hurtServer(site.level, site.level.damageSources().playerAttack(player), 100));
        site.tick(25);
        assertEquals(1, warden.getPhase());
        site.tick(1);
        assertEquals(2, warden.getPhase());
        assertEquals(0.3, warden.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-6);
        assertEquals(3, site.all(SporeShroom.class).size());
        for (int i = 0; i < 40 && warden.getAction() == Action.PHASE_SHIFT; i++) site.tick(1);
        assertTrue(warden.hurtServer(site.level, site.level.damageSources().playerAttack(player), 2000));
        assertTrue(warden.isDeadOrDying());
        assertEquals(Action.DYING, warden.getAction());
        assertTrue(site.all(SporeShroom.class).isEmpty());
        site.tick(79);
        assertFalse(warden.isRemoved());
        site.tick(1);
        assertTrue(warden.isRemoved());
        site.clear();
    }

    /**
     * In phase two its roar brings the sporefall: orbs drop on the player from 9 blocks up. A low
     * pen keeps the warden over 16 blocks from the player, beyond its slam, stomp and burst, so the
     * roar (for a target beyond 11 blocks) is what it does.
     */
    @Test
    void phaseTwoRoarBringsSporefall() {
        Site site = field().fill(-4, 1, 10, 4, 2, 18, Blocks.BARRIER).fill(-3, 1, 11, 3, 2, 17, Blocks.AIR);
        ServerPlayer player = hardy(site, "distant", 0, -6);
        SporeWardenEntity warden = hatch(site, player, 0, 14);
        site.tick(2);
        warden.hurtServer(site.level, site.level.damageSources().playerAttack(player), 2000);
        for (int i = 0; i < 400 && warden.sporefallTicks == 0; i++) site.tick(1);
        assertEquals(2, warden.getPhase());
        assertTrue(warden.sporefallTicks > 0, "no sporefall");
        boolean dropped = false;
        for (int i = 0; i < 18 && !dropped; i++) {
            site.tick(1);
            dropped = site.all(SporeOrb.class).stream().anyMatch(o -> o.getY() > player.getY() + 7
                    && Math.abs(o.getX() - player.getX()) <= 2 && Math.abs(o.getZ() - player.getZ()) <= 2);
        }
        assertTrue(dropped, "no orb dropped on the player");
        site.clear();
    }

    /**
     * An orb the warden throws bursts on the player it meets, poisoning and sickening them and
     * sparing its shroom in the blast; the cloud it leaves poisons who walks in after. One that
     * meets the ground bounces while it has bounces left, then bursts there.
     */
    @Test
    void orbsBurstOnFoesAndLeaveACloud() {
        Site site = field();
        ServerPlayer player = hardy(site, "target", 0, 0);
        SporeWardenEntity warden = frozen(site, 0, 12);
        SporeShroom shroom = SporeShroom.sproutNear(site.level, warden, player.position().add(1.5, 0, 0));
        SporeOrb.spawn(site.level, warden, player.position().add(0, 6, 0), new Vec3(0, -0.3, 0), 10, 2);
        for (int i = 0; i < 20 && player.getHealth() == 1000; i++) site.tick(1);
        assertEquals(990, player.getHealth());
        assertEquals(1, player.getEffect(MobEffects.POISON).getAmplifier());
        assertTrue(player.hasEffect(MobEffects.NAUSEA));
        assertEquals(24, shroom.getHealth());
        assertEquals(1, site.all(AreaEffectCloud.class).size());

        ServerPlayer passer = site.player("passer", 0, 0, 0, 0);
        site.tick(10);
        assertEquals(0, passer.getEffect(MobEffects.POISON).getAmplifier());
        site.tick(70);
        assertTrue(site.all(AreaEffectCloud.class).isEmpty());

        SporeOrb bouncer = SporeOrb.spawn(site.level, warden, Vec3.atCenterOf(site.origin.offset(10, 3, 0)), new Vec3(0, -0.5, 0), 10, 1);
        for (int i = 0; i < 20 && bouncer.getDeltaMovement().y < 0; i++) site.tick(1);
        assertTrue(bouncer.isAlive() && bouncer.getDeltaMovement().y > 0, "no bounce");
        for (int i = 0; i < 40 && bouncer.isAlive(); i++) site.tick(1);
        assertTrue(bouncer.isRemoved() && bouncer.tickCount < 60, "burst at " + bouncer.tickCount);
        assertEquals(1, site.all(AreaEffectCloud.class).size());
        site.clear();
    }

    /**
     * A spike rising under a player strikes once and throws them up; a snare catches a player,
     * holds them where it rose and wears them down, until an axe blow breaks it.
     */
    @Test
    void rootsStrikeHoldAndBreak() {
        Site site = field();
        SporeWardenEntity warden = frozen(site, 0, 12);
        ServerPlayer struck = hardy(site, "struck", -4, 0);
        RootSnare.spawnSpike(site.level, warden, struck.position(), 9);
        site.tick(10);
        assertEquals(991, struck.getHealth());
        assertTrue(struck.getDeltaMovement().y > 0.3, "not thrown up");
        site.tick(10);
        assertTrue(struck.getHealth() >= 991 - 1e-3, "struck twice");

        ServerPlayer held = hardy(site, "held", 4, 0);
        Vec3 at = held.position();
        RootSnare snare = RootSnare.spawnSnare(site.level, warden, at, 8, 12);
        site.tick(12);
        assertEquals(992, held.getHealth());
        held.setDeltaMovement(0.8, 0.6, 0);
        site.tick(3);
        assertTrue(held.position().distanceTo(at) < 0.5, "got away to " + held.position());
        assertTrue(held.hasEffect(MobEffects.SLOWNESS));
        // It wears them down 2 a second, the first time once the catch's hurt cooldown is over.
        site.tick(25);
        assertEquals(990, held.getHealth());
        ServerPlayer axeman = site.player("axeman", 5, 1, 0, 0);
        axeman.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_AXE));
        axeman.attack(snare);
        assertTrue(snare.isRemoved());
        site.clear();
    }

    /**
     * A shroom heals its warden 2 every 2 seconds and poisons the player beside it; killed, it
     * lends its killer speed and regeneration.
     */
    @Test
    void shroomsHealTheirWardenAndPoisonNearby() {
        Site site = field();
        ServerPlayer player = site.player("picker", 0, 0, 0, 0);
        SporeWardenEntity warden = frozen(site, 0, 12);
        warden.hurtServer(site.level, site.level.damageSources().magic(), 20);
        SporeShroom shroom = SporeShroom.sproutNear(site.level, warden, player.position().add(1.5, 0, 0));
        site.tick(39);
        assertEquals(640, warden.getHealth());
        assertFalse(player.hasEffect(MobEffects.POISON));
        site.tick(1);
        assertEquals(642, warden.getHealth());
        assertTrue(player.hasEffect(MobEffects.POISON));
        assertTrue(shroom.hurtServer(site.level, site.level.damageSources().playerAttack(player), 30));
        assertTrue(shroom.isDeadOrDying());
        assertTrue(player.hasEffect(MobEffects.SPEED) && player.hasEffect(MobEffects.REGENERATION));
        site.clear();
    }

    /**
     * A respawn anchor clicked near it raises its cap shield at once: a blast then does it a
     * quarter (at most 14) and throws three orbs back.
     */
    @Test
    void explosivesRaiseTheCapShield() {
        Site site = field();
        ServerPlayer player = hardy(site, "bomber", 0, 0);
        SporeWardenEntity warden = hatch(site, player, 0, 10);
        site.fill(2, 1, 4, 2, 1, 4, Blocks.RESPAWN_ANCHOR).useOn(player, 2, 1, 4);
        assertEquals(Action.CAP_SHIELD, warden.getAction());
        float full = warden.getHealth();
        assertTrue(warden.hurtServer(site.level, site.level.damageSources().explosion(player, player), 200));
        assertTrue(full - warden.getHealth() <= 14, "lost " + (full - warden.getHealth()));
        assertEquals(3, site.all(SporeOrb.class).size());
        site.clear();
    }

    /** Lava it stands by hardens to obsidian. */
    @Test
    void coolsLavaByItsFeet() {
        Site site = field();
        BlockPos lava = site.origin.offset(2, 0, 13);
        site.level.setBlockAndUpdate(lava, Blocks.LAVA.defaultBlockState());
        SporeWardenEntity warden = frozen(site, 0, 12);
        warden.setNoAi(false);
        site.tick(6);
        assertTrue(site.level.getBlockState(lava).is(Blocks.OBSIDIAN));
        site.clear();
    }

    /** A warden without AI at the offset, on the floor. */
    private static SporeWardenEntity frozen(Site site, int x, int z) {
        return site.still(SporeWarden.SPORE_WARDEN.get(), x + 0.5, 1, z + 0.5, 180);
    }
}
