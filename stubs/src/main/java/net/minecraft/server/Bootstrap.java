/*
 * Stand-in for Minecraft's bootstrap (net.minecraft.server.Bootstrap): fills the vanilla
 * registries (blocks, items, enchantments) before any mod loads, as the game does when it starts,
 * so that commands find vanilla entries by id whether or not the mod's code named them, and the
 * damage types from their data files on the classpath.
 */
package net.minecraft.server;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Blocks;

public final class Bootstrap {

    private Bootstrap() {
    }

    /** Loads the classes whose constants put the vanilla entries in their registries, then reads the damage types. */
    public static void bootStrap() {
        for (Class<?> type : new Class<?>[] {Blocks.class, Items.class, Enchantments.class}) {
            try {
                Class.forName(type.getName(), true, type.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        DamageTypes.bootstrap(RegistryAccess.GAME.lookupOrThrow(Registries.DAMAGE_TYPE));
    }
}
