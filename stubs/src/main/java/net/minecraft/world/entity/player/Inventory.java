/*
 * Stand-in for Minecraft's player inventory (net.minecraft.world.entity.player.Inventory), reduced to what the mod calls.
 * The player's 36 carried slots, the hotbar (0-8) first; the worn and held items are the player's
 * equipment slots. The selected hotbar slot is the first, and its item is the one in the main
 * hand.
 */
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    private static final int SIZE = 36;
    private static final int SELECTED = 0;

    private final Player player;
    private final List<ItemStack> items = new ArrayList<>(Collections.nCopies(SIZE, ItemStack.EMPTY));

    public Inventory(Player player) {
        this.player = player;
    }

    public ItemStack getItem(int slot) {
        return slot == SELECTED ? player.getItemBySlot(EquipmentSlot.MAINHAND) : items.get(slot);
    }

    public void setItem(int slot, ItemStack stack) {
        if (slot == SELECTED) {
            player.setItemSlot(EquipmentSlot.MAINHAND, stack);
        } else {
            items.set(slot, stack);
        }
    }

    /** Empties every slot, the worn and held items included. */
    public void clearContent() {
        Collections.fill(items, ItemStack.EMPTY);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            player.setItemSlot(slot, ItemStack.EMPTY);
        }
    }
}
