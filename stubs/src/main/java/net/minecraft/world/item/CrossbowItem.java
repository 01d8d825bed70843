/*
 * Stand-in for Minecraft's crossbow (net.minecraft.world.item.CrossbowItem): an item that holds a
 * loaded shot until fired.
 */
package net.minecraft.world.item;

public class CrossbowItem extends Item {

    public CrossbowItem(Properties properties) {
        super(properties);
    }

    /** Loading comes with a later issue: until then no stack holds a shot. */
    public static boolean isCharged(ItemStack stack) {
        return false;
    }
}
