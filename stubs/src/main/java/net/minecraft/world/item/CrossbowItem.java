/*
 * Stand-in for Minecraft's crossbow (net.minecraft.world.item.CrossbowItem): an item that would
 * hold a loaded shot until fired. The stand-in has no loading (no use of a crossbow charges it),
 * so no stack holds a shot.
 */
package net.minecraft.world.item;

public class CrossbowItem extends Item {

    public CrossbowItem(Properties properties) {
        super(properties);
    }

    /** Whether the stack holds a loaded shot: never, as nothing in the stand-in loads a crossbow. */
    public static boolean isCharged(ItemStack stack) {
        return false;
    }
}
