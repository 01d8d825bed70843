/*
 * Stand-in for Minecraft's stack template (net.minecraft.world.item.ItemStackTemplate): an
 * unchanging description of a stack, its item and count.
 */
package net.minecraft.world.item;

public record ItemStackTemplate(Item item, int count) {

    public static ItemStackTemplate fromNonEmptyStack(ItemStack stack) {
        if (stack.isEmpty()) throw new IllegalArgumentException("Empty stack");
        return new ItemStackTemplate(stack.getItem(), stack.getCount());
    }
}
