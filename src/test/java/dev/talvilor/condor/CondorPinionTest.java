/*
 * The Condor Pinion as a player flies it: used on the ground it leaps, held it glides, and the
 * flight ends on landing, on letting go or when the configured flight time runs out, each with the
 * configured rest; thermals lift it, it wears as it flies, and a steep dive becomes a plunge on
 * the mob it reaches or the ground it ends on.
 */
package dev.talvilor.condor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talvilor.TalviLorConfig;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Husk;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import dev.talvilor.Site;

class CondorPinionTest {

    /** Leap, a glide ahead that sinks 0.11 a tick, a landing unhurt that ends it with the rest. */
    @Test
    void pinionLeapsAndGlides() {
        Site arena = Arena.floor(63, 60);
        ServerPlayer player = Arena.holding(arena, 0, 0, Condor.CONDOR_PINION.get());
        assertEquals(InteractionResult.CONSUME, arena.use(player));
        arena.tick(20);
        assertTrue(player.getY() > 69, "leapt to " + player.getY());
        double y = player.getY();
        double z = player.getZ();
        arena.tick(10);
        assertEquals(0.11, (y - player.getY()) / 10, 1e-6);
        assertTrue(player.getZ() - z > 5, "glided " + (player.getZ() - z));

        for (int t = 0; t < 80 && player.isUsingItem(); t++) arena.tick(1);
        assertFalse(player.isUsingItem());
        assertTrue(player.onGround());
        assertEquals(20, player.getHealth());
        assertRests(arena, player, player.getMainHandItem());
    }

    /** Let go in the air: the wings fold with a short slow fall and the rest. */
    @Test
    void releaseFoldsTheWings() {
        Site arena = Arena.floor(63, 30);
        ServerPlayer player = Arena.holding(arena, 0, 0, Condor.CONDOR_PINION.get());
        arena.use(player);
        arena.tick(10);
        player.releaseUsingItem();
        assertEquals(30, player.getEffect(MobEffects.SLOW_FALLING).getDuration());
        assertRests(arena, player, player.getMainHandItem());
    }

    /** Held to the end of the configured flight time, from a tower: warned, then folded, and down unhurt. */
    @Test
    void longFlightTiresAndFolds() {
        Site arena = Arena.floor(63, 80).fill(0, 1, 0, 0, 27, 0, Blocks.STONE);
        ServerPlayer player = Arena.holding(arena, 0, 0, Condor.CONDOR_PINION.get());
        player.snapTo(0.5, 91, 0.5, 0, 0);
        arena.tick(2);
        arena.use(player);
        int flight = TalviLorConfig.PINION_FLIGHT.getAsInt();
        arena.tick(flight - CondorPinionItem.TIRING_TICKS);
        assertEquals("message.forsaken_bosses.condor_pinion.tiring", Site.told(player));
        arena.tick(CondorPinionItem.TIRING_TICKS - 1);
        assertTrue(player.isUsingItem());
        arena.tick(1);
        assertFalse(player.isUsingItem());
        assertFalse(player.onGround());
        assertEquals(60, player.getEffect(MobEffects.SLOW_FALLING).getDuration());
        assertRests(arena, player, player.getMainHandItem());
        // Folded some 20 blocks up, the slow fall brought the player down unhurt.
        assertTrue(player.onGround());
        assertEquals(20, player.getHealth());
    }

    /** Over magma the glide climbs instead of sinking. */
    @Test
    void thermalsLift() {
        Site arena = Arena.floor(63, 40).fill(-2, 0, 8, 2, 0, 40, Blocks.MAGMA_BLOCK);
        ServerPlayer player = Arena.holding(arena, 0, 0, Condor.CONDOR_PINION.get());
        arena.use(player);
        arena.tick(25);
        double y = player.getY();
        arena.tick(20);
        assertTrue(player.getZ() < 40 && player.getY() > y + 1.5, "from " + y + " to " + player.position());
    }

    /** Every 20 ticks of flight cost a point: a pinion one point from breaking breaks on the 20th. */
    @Test
    void flightWearsThePinion() {
        Site arena = Arena.floor(63, 30);
        ServerPlayer player = Arena.holding(arena, 0, 0, Condor.CONDOR_PINION.get());
        player.getMainHandItem().setDamageValue(player.getMainHandItem().getMaxDamage() - 1);
        arena.use(player);
        arena.tick(19);
        assertFalse(player.getMainHandItem().isEmpty());
        arena.tick(1);
        assertTrue(player.getMainHandItem().isEmpty());
        assertFalse(player.isUsingItem());
    }

    /**
     * Stooping straight down onto a mob plunges it: it is hurt and thrown, the player bounces up
     * and rests. Later, lower down, a new flight started beside another mob plunges nothing.
     */
    @Test
    void stoopOntoAMobPlunges() {
        Site arena = Arena.floor(63, 20);
        Husk below = arena.still(EntityTypes.HUSK, 0.5, 12, 0.5);
        below.setNoGravity(true);
        ServerPlayer player = Arena.holding(arena, 0, 0, Condor.CONDOR_PINION.get());
        player.snapTo(0.5, 95, 0.5, 0, 90);
        arena.use(player);
        for (int t = 0; t < 30 && player.isUsingItem(); t++) arena.tick(1);
        assertFalse(player.isUsingItem());
        assertTrue(player.getY() > 70, "plunged at " + player.getY());
        assertTrue(below.getHealth() < 20 && below.getDeltaMovement().y > 0, "husk " + below.getHealth());
        assertTrue(player.getDeltaMovement().y > 0);

        Husk beside = arena.still(EntityTypes.HUSK, 1.5, 1, 0.5);
        arena.tick(TalviLorConfig.PINION_REST.getAsInt());
        assertTrue(player.onGround());
        player.setXRot(60);
        arena.use(player);
        arena.tick(1);
        assertEquals(20, beside.getHealth());
    }

    /**
     * A dive cut short by putting the pinion away in mid-air leaves nothing behind: a new flight
     * started from the ground, looking down beside a mob, plunges nothing.
     */
    @Test
    void putAwayMidDiveForgetsTheDive() {
        Site arena = Arena.floor(63, 20);
        Husk beside = arena.still(EntityTypes.HUSK, 1.5, 1, 0.5);
        ServerPlayer player = Arena.holding(arena, 0, 0, Condor.CONDOR_PINION.get());
        ItemStack pinion = player.getMainHandItem();
        player.snapTo(0.5, 95, 0.5, 0, 90);
        arena.use(player);
        arena.tick(15);
        assertTrue(player.isUsingItem() && player.getY() > 75, "dived to " + player.getY());
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        assertTrue(arena.until(40, player::onGround));
        player.setItemInHand(InteractionHand.MAIN_HAND, pinion);
        player.setXRot(60);
        arena.use(player);
        arena.tick(1);
        assertEquals(20, beside.getHealth());
    }

    /** A steep dive that ends on the ground plunges what stands near, and the player lands unhurt. */
    @Test
    void diveIntoTheGroundPlunges() {
        Site arena = Arena.floor(63, 20);
        Husk near = arena.still(EntityTypes.HUSK, 2.5, 1, 0.5);
        ServerPlayer player = Arena.holding(arena, 0, 0, Condor.CONDOR_PINION.get());
        player.snapTo(0.5, 90, 0.5, 0, 90);
        arena.use(player);
        for (int t = 0; t < 30 && player.isUsingItem(); t++) arena.tick(1);
        assertFalse(player.isUsingItem());
        assertTrue(near.getHealth() < 20 && near.getDeltaMovement().y > 0, "husk " + near.getHealth());
        assertEquals(20, player.getHealth());
        assertTrue(player.getCooldowns().isOnCooldown(player.getMainHandItem()));
    }

    /** The item cools down for the configured rest (a tick less when the flight ends in a tick). */
    private static void assertRests(Site arena, ServerPlayer player, ItemStack pinion) {
        assertTrue(player.getCooldowns().isOnCooldown(pinion));
        arena.tick(TalviLorConfig.PINION_REST.getAsInt() - 2);
        assertTrue(player.getCooldowns().isOnCooldown(pinion));
        arena.tick(2);
        assertFalse(player.getCooldowns().isOnCooldown(pinion));
    }
}
