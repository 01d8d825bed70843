/*
 * The Hollow Twin's fight as a survival player meets it: hatched from her spawn egg she takes the
 * player as her target and duels with her moves in turn; a killing blow in phase one leaves her at
 * one health and pops her totem into phase two with two echoes; killed in phase two she plays her
 * death out and is removed. Then the hits she answers: an axe breaks her raised shield, and an End
 * Crystal set down by her sends her away by pearl to shoot it from afar. (Her bar following her
 * health is seen on the client, in client/HollowTwinClientTest.)
 */
package dev.talvilor.hollowtwin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talvilor.Site;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class HollowTwinFightTest {

    /** A stone floor 81 blocks across at y 63, walled at its edge, a player at its middle with 1000 health. */
    private static ServerPlayer duellist(Site site) {
        site.fill(-40, 0, -40, 40, 0, 40, Blocks.STONE).fill(-40, 1, -40, 40, 3, -40, Blocks.STONE)
                .fill(-40, 1, 40, 40, 3, 40, Blocks.STONE).fill(-40, 1, -40, -40, 3, 40, Blocks.STONE)
                .fill(40, 1, -40, 40, 3, 40, Blocks.STONE);
        return Site.hardy(site.player("duellist", 0, 0, 0, 0));
    }

    @Test
    void twinDuelsAPlayer() {
        Site site = new Site();
        ServerPlayer player = duellist(site);
        HollowTwinEntity twin = site.hatch(player, HollowTwin.HOLLOW_TWIN_SPAWN_EGG.get(), HollowTwinEntity.class, 0, 0, 8);
        Set<MirrorFigure.Action> seen = EnumSet.noneOf(MirrorFigure.Action.class);
        for (int t = 0; t < 400; t++) {
            site.tick(1);
            seen.add(twin.getAction());
        }
        assertSame(player, twin.getTarget());
        // Slashes, and a jump crit or a lunge besides.
        assertTrue(seen.contains(MirrorFigure.Action.SLASH_1), seen.toString());
        assertTrue(seen.contains(MirrorFigure.Action.CRIT) || seen.contains(MirrorFigure.Action.LUNGE), seen.toString());
        assertTrue(player.getHealth() < 1000 - 30, "player health " + player.getHealth());
        site.clear();
    }

    /** The phase-one floor, the totem into phase two with its echoes, then death in phase two. */
    @Test
    void totemThenPhaseTwoThenDeath() {
        Site site = new Site();
        ServerPlayer player = duellist(site);
        HollowTwinEntity twin = site.hatch(player, HollowTwin.HOLLOW_TWIN_SPAWN_EGG.get(), HollowTwinEntity.class, 0, 0, 3);
        site.tick(2);
        player.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(1000);
        player.attack(twin);
        assertEquals(1.0f, twin.getHealth());
        assertTrue(twin.isAlive());

        site.tick(1);
        assertEquals(MirrorFigure.Action.TOTEM, twin.getAction());
        assertEquals(Items.TOTEM_OF_UNDYING, twin.getItemBySlot(EquipmentSlot.OFFHAND).getItem());
        assertFalse(twin.hurtServer(site.level, site.level.damageSources().playerAttack(player), 5));
        site.tick(29);
        assertEquals(2, twin.getPhase());
        assertEquals(twin.getMaxHealth() * 0.6f, twin.getHealth(), 0.01f);
        site.tick(14);
        List<MirrorEcho> echoes = site.all(MirrorEcho.class);
        assertEquals(2, echoes.size());
        for (MirrorEcho echo : echoes) {
            assertFalse(echo.isFriendly());
            assertSame(player, echo.getTarget());
            assertTrue(echo.isAlliedTo(twin) && twin.isAlliedTo(echo));
        }
        site.tick(16);
        assertEquals(MirrorFigure.Action.NONE, twin.getAction());
        assertEquals(Boolean.TRUE, twin.getMainHandItem().get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE));

        // Killed in phase two: she shatters her echoes, tosses her sword, restores what she built and goes.
        BlockPos built = site.origin.offset(10, 1, 10);
        assertTrue(twin.placeTemporary(site.level, built, Blocks.COBBLESTONE.defaultBlockState()));
        player.attack(twin);
        assertTrue(twin.isDeadOrDying());
        assertEquals(MirrorFigure.Action.DYING, twin.getAction());
        assertTrue(echoes.stream().allMatch(MirrorEcho::isRemoved));
        site.tick(12);
        List<ItemEntity> tossed = site.all(ItemEntity.class);
        assertEquals(1, tossed.size());
        assertEquals(Items.DIAMOND_SWORD, tossed.getFirst().getItem().getItem());
        assertTrue(twin.getMainHandItem().isEmpty());
        site.tick(28);
        assertTrue(site.level.getBlockState(built).isAir());
        assertFalse(twin.isRemoved());
        site.tick(8);
        assertTrue(twin.isRemoved());
        site.clear();
    }

    /** An axe's blow on her raised shield breaks it and leaves her open. */
    @Test
    void axeBreaksHerShield() {
        Site site = new Site();
        ServerPlayer player = duellist(site);
        // A player drawing a bow at range makes her raise her shield and walk in behind it.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BOW));
        player.startUsingItem(InteractionHand.MAIN_HAND);
        HollowTwinEntity twin = site.hatch(player, HollowTwin.HOLLOW_TWIN_SPAWN_EGG.get(), HollowTwinEntity.class, 0, 0, 14);
        for (int t = 0; t < 100 && !twin.isBlocking(); t++) site.tick(1);
        assertTrue(twin.isBlocking());
        float health = twin.getHealth();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_AXE));
        player.attack(twin);
        assertEquals(health, twin.getHealth());
        site.tick(1);
        assertEquals(MirrorFigure.Action.SHIELD_BROKEN, twin.getAction());
        assertFalse(twin.isBlocking());
        assertTrue(twin.getItemBySlot(EquipmentSlot.OFFHAND).isEmpty());
        site.tick(10);
        player.attack(twin);
        assertTrue(twin.getHealth() < health);
        site.clear();
    }

    /** A crystal set down beside her: she pearls 13 blocks away, then shoots it from there, out of its blast. */
    @Test
    void crystalSendsHerAwayToShootIt() {
        Site site = new Site();
        ServerPlayer player = duellist(site);
        HollowTwinEntity twin = site.hatch(player, HollowTwin.HOLLOW_TWIN_SPAWN_EGG.get(), HollowTwinEntity.class, 0, 0, 16);
        EndCrystal crystal = crystalBeside(site, twin, player);
        site.tick(1);
        assertTrue(twin.crystalDodgeTicks > 0);
        assertEquals(1, site.all(ThrownEnderpearl.class).size());
        for (int t = 0; t < 60 && !crystal.isRemoved(); t++) site.tick(1);
        assertTrue(crystal.isRemoved());
        assertTrue(twin.distanceTo(crystal) > 12, "twin at " + twin.position());
        assertEquals(twin.getMaxHealth(), twin.getHealth());
        site.clear();
    }

    /**
     * A pearl that lands while she is busy (here with her totem) drops its crystal shot: a bow she
     * draws later is aimed at her target, not at the crystal.
     */
    @Test
    void crystalShotIsDroppedWhenHerPearlLandsBusy() {
        Site site = new Site();
        ServerPlayer player = duellist(site);
        HollowTwinEntity twin = site.hatch(player, HollowTwin.HOLLOW_TWIN_SPAWN_EGG.get(), HollowTwinEntity.class, 0, 0, 16);
        crystalBeside(site, twin, player);
        site.tick(1);
        player.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(1000);
        player.attack(twin);
        site.tick(70);
        assertTrue(site.all(ThrownEnderpearl.class).isEmpty());
        assertEquals(2, twin.getPhase());
        // The player keeps 14 blocks off, on her side of the middle and in her sight, so her bow
        // is her only answer.
        AbstractArrow arrow = null;
        for (int t = 0; t < 400 && arrow == null; t++) {
            Vec3 in = Vec3.atCenterOf(site.origin).subtract(twin.position()).multiply(1, 0, 1);
            Vec3 off = (in.lengthSqr() < 1 ? new Vec3(0, 0, 1) : in.normalize()).scale(14);
            player.snapTo(twin.getX() + off.x, site.origin.getY() + 1, twin.getZ() + off.z, 0, 0);
            site.tick(1);
            arrow = site.all(AbstractArrow.class).stream().filter(a -> a.getOwner() == twin).findFirst().orElse(null);
        }
        assertTrue(arrow != null);
        Vec3 flight = arrow.getDeltaMovement().multiply(1, 0, 1).normalize();
        Vec3 toPlayer = player.position().subtract(arrow.position()).multiply(1, 0, 1).normalize();
        assertTrue(flight.dot(toPlayer) > 0.9, "arrow flies " + flight + ", the player is " + toPlayer);
        site.clear();
    }

    /** Once she has the player as her target, an End Crystal is set down two blocks west of her. */
    private static EndCrystal crystalBeside(Site site, HollowTwinEntity twin, ServerPlayer player) {
        for (int t = 0; t < 100 && twin.getTarget() != player; t++) site.tick(1);
        assertSame(player, twin.getTarget());
        EndCrystal crystal = new EndCrystal(site.level, twin.getX() - 2, twin.getY(), twin.getZ());
        site.level.addFreshEntity(crystal);
        return crystal;
    }
}
