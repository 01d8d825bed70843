/*
 * Stand-in for Minecraft's blocking component (net.minecraft.world.item.component.BlocksAttacks):
 * an item that blocks attacks (a shield), how long it takes to raise and how long a disabling blow
 * keeps it down.
 */
package net.minecraft.world.item.component;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public record BlocksAttacks(float blockDelaySeconds, float disableCooldownScale) {

    /** Puts the blocking item of a player on cooldown for the seconds, scaled by this item. */
    public void disable(ServerLevel level, LivingEntity entity, float seconds, ItemStack stack) {
        int ticks = Math.round(seconds * disableCooldownScale * 20.0f);
        if (ticks > 0 && entity instanceof Player player) {
            player.getCooldowns().addCooldown(stack, ticks);
        }
    }
}
