/*
 * What the Carrion Condor tests stand on: a stone floor around (0, 0) at the height the test asks,
 * in a level of its own (a Site), whose clock starts at dawn, so the Carrion Bundle's daylight
 * check knows the time, and whose floor may lie at any height (the bundle wants y 90 and up); and
 * a player on it with an item in hand.
 */
package dev.talvilor.condor;

import dev.talvilor.Site;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

final class Arena {

    private Arena() {
    }

    /** A level of its own with a stone floor at y floor (the site's origin) reaching radius blocks from (0, 0) along x and z. */
    static Site floor(int floor, int radius) {
        return Site.own(floor).fill(-radius, 0, -radius, radius, 0, radius, Blocks.STONE);
    }

    /** A survival player standing on the floor over block (x, z), holding the item, settled. */
    static ServerPlayer holding(Site arena, int x, int z, Item held) {
        ServerPlayer player = arena.player("player", x, z, 0, 0);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(held));
        arena.tick(2);
        return player;
    }
}
