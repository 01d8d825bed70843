/*
 * Stand-in for NeoForge's creative tab contents event
 * (net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent): posted on the mod bus once per
 * creative tab after the tab's own items are listed; listeners add stacks to the tab, to search,
 * or to both (no search tab is filled here).
 */
package net.neoforged.neoforge.event;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;

public class BuildCreativeModeTabContentsEvent extends Event implements CreativeModeTab.Output {

    private final ResourceKey<CreativeModeTab> tabKey;
    private final CreativeModeTab.Output contents;

    /** What listeners accept goes into the contents (the tab's, CreativeModeTab.contents). */
    public BuildCreativeModeTabContentsEvent(ResourceKey<CreativeModeTab> tabKey, CreativeModeTab.Output contents) {
        this.tabKey = tabKey;
        this.contents = contents;
    }

    public ResourceKey<CreativeModeTab> getTabKey() {
        return tabKey;
    }

    @Override
    public void accept(ItemStack stack, CreativeModeTab.TabVisibility visibility) {
        contents.accept(stack, visibility);
    }
}
