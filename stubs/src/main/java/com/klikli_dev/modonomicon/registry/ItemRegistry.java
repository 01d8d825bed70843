/*
 * Stand-in for Modonomicon's item register (com.klikli_dev.modonomicon.registry.ItemRegistry):
 * the generic book item, which shows the book named by the stack's BOOK_ID component. The host
 * attaches ITEMS to the mod bus, as it would for the Modonomicon mod.
 */
package com.klikli_dev.modonomicon.registry;

import java.util.function.UnaryOperator;

import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ItemRegistry {

    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("modonomicon");

    public static final DeferredItem<Item> MODONOMICON = ITEMS.registerItem("modonomicon", Item::new, UnaryOperator.identity());

    private ItemRegistry() {
    }
}
