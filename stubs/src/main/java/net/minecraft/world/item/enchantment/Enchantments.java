/*
 * Stand-in for Minecraft's enchantment keys (net.minecraft.world.item.enchantment.Enchantments):
 * the ids of the vanilla enchantments the mod and its /kit list name. Each is put in the game's
 * enchantment registry when this class loads, as the game's data would.
 */
package net.minecraft.world.item.enchantment;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Enchantments {

    public static final ResourceKey<Enchantment> FIRE_ASPECT = register("fire_aspect");
    public static final ResourceKey<Enchantment> SHARPNESS = register("sharpness");
    public static final ResourceKey<Enchantment> SWEEPING_EDGE = register("sweeping_edge");
    public static final ResourceKey<Enchantment> POWER = register("power");
    public static final ResourceKey<Enchantment> PUNCH = register("punch");
    public static final ResourceKey<Enchantment> INFINITY = register("infinity");
    public static final ResourceKey<Enchantment> WIND_BURST = register("wind_burst");
    public static final ResourceKey<Enchantment> PROTECTION = register("protection");
    public static final ResourceKey<Enchantment> FEATHER_FALLING = register("feather_falling");

    private Enchantments() {
    }

    private static ResourceKey<Enchantment> register(String name) {
        Identifier id = Identifier.withDefaultNamespace(name);
        RegistryAccess.GAME.lookupOrThrow(Registries.ENCHANTMENT).register(id, new Enchantment(name));
        return ResourceKey.create(Registries.ENCHANTMENT, id);
    }
}
