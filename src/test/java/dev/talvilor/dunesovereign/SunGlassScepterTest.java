/*
 * The Sun-Glass Scepter as a player holds it, with the numbers of the startup config: let go
 * before a full charge, it throws three burning shards along the look; let go after one, it calls
 * glass rain down on the ground it is aimed at, which spares the player. Each wears the scepter and
 * puts it on cooldown. Held in either hand, it puts out the fire on its bearer.
 */
package dev.talvilor.dunesovereign;

import dev.talvilor.Site;
import dev.talvilor.TalviLorConfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Husk;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class SunGlassScepterTest {

    /** A husk without AI or armour, with 100 health, standing on the floor at the offset. */
    private static Husk husk(Site site, int x, int z) {
        Husk husk = site.still(EntityTypes.HUSK, x + 0.5, 1, z + 0.5);
        husk.getAttribute(Attributes.ARMOR).setBaseValue(0);
        husk.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100);
        husk.setHealth(100);
        return husk;
    }

    /** A player facing +z, looking down by the pitch, scepter in hand and raised. */
    private static ServerPlayer bearer(Site site, float pitch) {
        ServerPlayer player = site.player("bearer", 0, 0, 0, pitch);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(DuneSovereign.SUN_GLASS_SCEPTER.get()));
        assertEquals(InteractionResult.CONSUME, site.use(player));
        return player;
    }

    @Test
    void quickCastThrowsShards() {
        Site site = new Site().fill(-6, -1, -2, 6, 0, 12, Blocks.STONE);
        Husk husk = husk(site, 0, 6);
        ServerPlayer player = bearer(site, 0);
        ItemStack scepter = player.getMainHandItem();
        site.tick(5);
        player.releaseUsingItem();
        assertEquals(3, site.level.getEntitiesOfClass(GlassShard.class, player.getBoundingBox().inflate(3)).size());
        int flight = 0;
        for (; flight < 10 && husk.getHealth() == 100; flight++) site.tick(1);
        // One shard lands; the others reach it within its hurt cooldown and do no more.
        assertEquals(100 - (float) TalviLorConfig.SCEPTER_SHARD_DAMAGE.getAsDouble(), husk.getHealth(), 1e-4);
        assertTrue(husk.isOnFire());
        assertEquals(1, scepter.getDamageValue());
        assertEquals(TalviLorConfig.SCEPTER_DURABILITY.getAsInt(), scepter.getMaxDamage());
        site.tick(TalviLorConfig.SCEPTER_SHARD_COOLDOWN.getAsInt() - flight - 1);
        assertTrue(player.getCooldowns().isOnCooldown(scepter));
        site.tick(1);
        assertFalse(player.getCooldowns().isOnCooldown(scepter));
        site.clear();
    }

    /** Charged 20 ticks and let go, it rains glass on the ground 6 blocks ahead: the husk there is hurt, the player not. */
    @Test
    void fullChargeCallsGlassRain() {
        Site site = new Site().fill(-8, -1, -2, 8, 0, 14, Blocks.STONE);
        Husk husk = husk(site, 0, 6);
        ServerPlayer player = bearer(site, 15);
        ItemStack scepter = player.getMainHandItem();
        site.tick(20);
        player.releaseUsingItem();
        GlassRainZone zone = site.level.getEntitiesOfClass(GlassRainZone.class, husk.getBoundingBox().inflate(2)).getFirst();
        assertEquals(site.origin.getY() + 1, zone.getY(), 1e-6);
        assertEquals(3, scepter.getDamageValue());
        site.tick(GlassRainZone.TOTAL_TICKS + 10);
        assertTrue(zone.isRemoved());
        assertTrue(husk.getHealth() <= 100 - TalviLorConfig.SCEPTER_RAIN_DAMAGE.getAsDouble(), "husk at " + husk.getHealth());
        assertEquals(20, player.getHealth());
        assertTrue(player.getCooldowns().isOnCooldown(scepter));
        site.tick(TalviLorConfig.SCEPTER_RAIN_COOLDOWN.getAsInt() - GlassRainZone.TOTAL_TICKS - 10);
        assertFalse(player.getCooldowns().isOnCooldown(scepter));
        site.clear();
    }

    /** Held in the off hand, the scepter puts its bearer's fire out within a tick; a bare-handed player burns on. */
    @Test
    void wardPutsOutFire() {
        Site site = new Site().fill(-3, -1, -3, 3, 0, 3, Blocks.STONE);
        ServerPlayer bearer = site.player("bearer", 0, 0, 0, 0);
        bearer.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(DuneSovereign.SUN_GLASS_SCEPTER.get()));
        ServerPlayer bare = site.player("bare", 2, 0, 0, 0);
        bearer.igniteForSeconds(5);
        bare.igniteForSeconds(5);
        site.tick(1);
        assertFalse(bearer.isOnFire());
        assertTrue(bare.isOnFire());
        assertEquals(20, bearer.getHealth());
        site.clear();
    }
}
