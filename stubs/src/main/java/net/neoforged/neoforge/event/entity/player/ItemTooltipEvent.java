/*
 * Stand-in for NeoForge's tooltip event (net.neoforged.neoforge.event.entity.player.ItemTooltipEvent):
 * posted on the game bus while an item's tooltip is built; listeners edit the mutable line list.
 * The player is absent when no player is known.
 */
package net.neoforged.neoforge.event.entity.player;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public class ItemTooltipEvent extends PlayerEvent {

    private final ItemStack itemStack;
    private final List<Component> toolTip;

    public ItemTooltipEvent(ItemStack itemStack, @Nullable Player player, List<Component> toolTip) {
        super(player);
        this.itemStack = itemStack;
        this.toolTip = toolTip;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    public List<Component> getToolTip() {
        return toolTip;
    }
}
