/*
 * Stand-in for Modonomicon's data component register
 * (com.klikli_dev.modonomicon.registry.DataComponentRegistry): BOOK_ID, the id of the book a book
 * item stack shows. The host attaches DATA_COMPONENTS to the mod bus, as it would for the
 * Modonomicon mod.
 */
package com.klikli_dev.modonomicon.registry;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class DataComponentRegistry {

    public static final DeferredRegister<DataComponentType<?>> DATA_COMPONENTS =
            DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, "modonomicon");

    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Identifier>> BOOK_ID =
            DATA_COMPONENTS.register("book_id", () -> new DataComponentType<>(Identifier.fromNamespaceAndPath("modonomicon", "book_id")));

    private DataComponentRegistry() {
    }
}
