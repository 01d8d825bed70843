/*
 * Stand-in for Minecraft's player inventory (net.minecraft.world.entity.player.Inventory), reduced to what the mod calls.
 * The player's carried items; the worn and held ones are the player's equipment slots.
 */
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    private static final int SIZE = 36;

    private final Player player;
    private final List<ItemStack> items = new ArrayList<>(Collections.nCopies(SIZE, ItemStack.EMPTY));

    public Inventory(Player player) {
        this.player = player;
    }

    /** Empties every slot, the worn and held items included. */
    public void clearContent() {
        Collections.fill(items, ItemStack.EMPTY);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            player.setItemSlot(slot, ItemStack.EMPTY);
        }
    }
}
