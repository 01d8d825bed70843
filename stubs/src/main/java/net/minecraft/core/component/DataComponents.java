/*
 * Stand-in for Minecraft's item component types (net.minecraft.core.component.DataComponents):
 * the vanilla component types the mod reads or sets, each named by its minecraft: id.
 */
package net.minecraft.core.component;

import net.minecraft.resources.Identifier;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.BlocksAttacks;

public final class DataComponents {

    public static final DataComponentType<BlocksAttacks> BLOCKS_ATTACKS = create("blocks_attacks");
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = create("enchantment_glint_override");
    public static final DataComponentType<FoodProperties> FOOD = create("food");

    private DataComponents() {
    }

    private static <T> DataComponentType<T> create(String name) {
        return new DataComponentType<>(Identifier.withDefaultNamespace(name));
    }
}
