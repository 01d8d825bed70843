/*
 * The Heart-Bell as a player rings it: within the configured radius the undead take their own,
 * heavier damage, other players are spared, and all are thrown outward and up; the bell then
 * cools down for the configured ticks, and a ring during the cooldown does nothing.
 */
package dev.talvilor.bellwether;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talvilor.Site;
import dev.talvilor.TalviLorConfig;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class HeartBellTest {

    @Test
    void bellTollsAroundItsRinger() {
        Site site = SummonTest.floor();
        ServerPlayer ringer = site.player("ringer", 0, 0, 0, 0);
        ItemStack bell = new ItemStack(Bellwether.HEART_BELL.get());
        ringer.setItemInHand(InteractionHand.MAIN_HAND, bell);
        LivingEntity zombie = mob(site, EntityTypes.ZOMBIE, 3, 0);
        LivingEntity husk = mob(site, EntityTypes.HUSK, -4, 0);
        ServerPlayer friend = site.player("friend", 0, 5, 0, 0);
        // Just past the radius of 8.
        LivingEntity far = mob(site, EntityTypes.ZOMBIE, 0, -8.5);
        site.tick(2);

        assertEquals(InteractionResult.SUCCESS_SERVER, site.use(ringer));
        float undead = (float) TalviLorConfig.BELL_UNDEAD_DAMAGE.getAsDouble();
        assertEquals(20.0f - undead, zombie.getHealth());
        assertEquals(20.0f - undead, husk.getHealth());
        assertEquals(20.0f, friend.getHealth());
        assertEquals(20.0f, far.getHealth());
        // Thrown away from the ringer, harder the closer they stood, and up.
        assertTrue(zombie.getDeltaMovement().x > 1.0 && zombie.getDeltaMovement().y > 0.2);
        assertTrue(husk.getDeltaMovement().x < -1.0 && husk.getDeltaMovement().x > -zombie.getDeltaMovement().x);
        assertTrue(friend.getDeltaMovement().z > 0.5 && friend.getDeltaMovement().y > 0.2);

        // Cooling down: a second ring does nothing until the configured ticks have passed.
        int cooldown = TalviLorConfig.BELL_COOLDOWN.getAsInt();
        site.tick(20);
        assertEquals(InteractionResult.PASS, site.use(ringer));
        site.tick(cooldown - 21);
        assertEquals(InteractionResult.PASS, site.use(ringer));
        site.tick(1);
        assertEquals(InteractionResult.SUCCESS_SERVER, site.use(ringer));
        assertTrue(ringer.getCooldowns().isOnCooldown(bell));
        site.clear();
    }

    /** A mob with no AI and no armour standing at the offset. */
    private static Mob mob(Site site, EntityType<? extends Mob> type, double x, double z) {
        Mob mob = site.still(type, x + 0.5, 1, z + 0.5);
        mob.getAttribute(Attributes.ARMOR).setBaseValue(0);
        return mob;
    }
}
