/*
 * Stand-in for Minecraft's creative tab keys (net.minecraft.world.item.CreativeModeTabs): the
 * vanilla tabs the mod names. The game hands out these very key objects, so they may be compared
 * by identity.
 */
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class CreativeModeTabs {

    public static final ResourceKey<CreativeModeTab> SPAWN_EGGS =
            ResourceKey.create(Registries.CREATIVE_MODE_TAB, Identifier.withDefaultNamespace("spawn_eggs"));

    private CreativeModeTabs() {
    }

    /** Puts the vanilla tabs named here in the registry, each as a plain titled tab, unless there. */
    public static void bootstrap(Registry<CreativeModeTab> registry) {
        if (registry.getValue(SPAWN_EGGS.identifier()) == null) {
            registry.register(SPAWN_EGGS.identifier(),
                    CreativeModeTab.builder().title(Component.translatable("itemGroup.spawnEggs")).build());
        }
    }
}
