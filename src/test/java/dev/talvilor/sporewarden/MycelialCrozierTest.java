/*
 * The Mycelial Crozier as a player uses it, with the numbers of the startup config: tapped, it
 * throws a spore orb along the look that bursts on the foe it meets; held a second and let go, it
 * snares the foes around (a boss only slowed and hurt), heals the caster and costs three times the
 * wear. Held in either hand it keeps poison and nausea off its holder.
 */
package dev.talvilor.sporewarden;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talvilor.Site;
import dev.talvilor.TalviLorConfig;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Husk;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class MycelialCrozierTest {

    /** A player on a stone field, facing +z, the crozier in hand and in use. */
    private static ServerPlayer caster(Site site) {
        ServerPlayer player = site.player("caster", 0, 0, 0, 0);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SporeWarden.MYCELIAL_CROZIER.get()));
        assertEquals(InteractionResult.CONSUME, site.use(player));
        return player;
    }

    /** A husk without AI or armour standing at the offset from the site's origin. */
    private static Husk husk(Site site, int x, int z) {
        Husk husk = site.still(EntityTypes.HUSK, x + 0.5, 1, z + 0.5);
        husk.getAttribute(Attributes.ARMOR).setBaseValue(0);
        return husk;
    }

    @Test
    void tapThrowsAnOrb() {
        Site site = new Site().fill(-10, -2, -10, 10, 0, 10, Blocks.STONE);
        Husk husk = husk(site, 0, 6);
        ServerPlayer player = caster(site);
        ItemStack crozier = player.getMainHandItem();
        site.tick(3);
        player.releaseUsingItem();
        assertEquals(1, site.level.getEntitiesOfClass(SporeOrb.class, new AABB(site.origin).inflate(10)).size());
        assertTrue(player.getCooldowns().isOnCooldown(crozier));
        assertEquals(1, crozier.getDamageValue());
        for (int i = 0; i < 20 && husk.getHealth() == 20; i++) site.tick(1);
        assertEquals(20 - TalviLorConfig.CROZIER_ORB_DAMAGE.getAsDouble(), husk.getHealth(), 1e-4);
        assertTrue(husk.hasEffect(MobEffects.WEAKNESS));
        assertEquals(20, player.getHealth());
        site.tick(TalviLorConfig.CROZIER_ORB_COOLDOWN.getAsInt());
        assertFalse(player.getCooldowns().isOnCooldown(crozier));
        site.clear();
    }

    /** Held past the charge, the release snares the husks in reach (not the one beyond) and only hurts the warden. */
    @Test
    void holdSurgesRoots() {
        Site site = new Site().fill(-12, -2, -12, 12, 0, 12, Blocks.STONE);
        int reach = (int) TalviLorConfig.CROZIER_ROOT_RADIUS.getAsDouble();
        List<Husk> near = List.of(husk(site, 3, 0), husk(site, -2, 4));
        Husk far = husk(site, reach + 2, 0);
        SporeWardenEntity warden = site.still(SporeWarden.SPORE_WARDEN.get(), 0.5, 1, -5.5);
        ServerPlayer player = caster(site);
        ItemStack crozier = player.getMainHandItem();
        site.tick(MycelialCrozierItem.CHARGE_TICKS);
        player.releaseUsingItem();
        float rootDamage = (float) TalviLorConfig.CROZIER_ROOT_DAMAGE.getAsDouble();
        for (Husk husk : near) assertEquals(20 - rootDamage, husk.getHealth(), 1e-4);
        assertEquals(20, far.getHealth());
        assertEquals(2, site.level.getEntitiesOfClass(RootSnare.class, new AABB(site.origin).inflate(20)).size());
        assertEquals(warden.getMaxHealth() - rootDamage / 2, warden.getHealth(), 1e-4);
        MobEffectInstance regen = player.getEffect(MobEffects.REGENERATION);
        assertEquals(1, regen.getAmplifier());
        assertEquals(TalviLorConfig.CROZIER_REGEN_TICKS.getAsInt(), regen.getDuration());
        assertEquals(3, crozier.getDamageValue());
        // Held in place: a snared husk pushed away is back in a tick.
        Husk held = near.getFirst();
        held.setDeltaMovement(1, 0, 0);
        site.tick(2);
        assertEquals(site.origin.getX() + 3.5, held.getX(), 0.41);
        site.clear();
    }

    /** Poison already on the player goes at the next tick once the crozier is in the off hand. */
    @Test
    void heldCrozierClearsToxins() {
        Site site = new Site().fill(-3, -1, -3, 3, 0, 3, Blocks.STONE);
        ServerPlayer player = site.player("sick", 0, 0, 0, 0);
        player.addEffect(new MobEffectInstance(MobEffects.POISON, 200, 0));
        player.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 200, 0));
        site.tick(1);
        assertTrue(player.hasEffect(MobEffects.POISON));
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(SporeWarden.MYCELIAL_CROZIER.get()));
        site.tick(1);
        assertFalse(player.hasEffect(MobEffects.POISON));
        assertFalse(player.hasEffect(MobEffects.NAUSEA));
        site.clear();
    }
}
