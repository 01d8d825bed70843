/*
 * Stand-in for Modonomicon's items (com.klikli_dev.modonomicon.registry.ItemRegistry), reduced to what the mod calls.
 */
package com.klikli_dev.modonomicon.registry;

public final class ItemRegistry {
}
