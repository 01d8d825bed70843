/*
 * Stand-in for Minecraft's creative tab (net.minecraft.world.item.CreativeModeTab), reduced to what the mod calls.
 */
package net.minecraft.world.item;

public class CreativeModeTab {
    public enum TabVisibility {
        PARENT_AND_SEARCH_TABS, PARENT_TAB_ONLY, SEARCH_TAB_ONLY
    }

    @FunctionalInterface
    public interface Output {
    }
}
