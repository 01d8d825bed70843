/*
 * Stand-in for Modonomicon's data components (com.klikli_dev.modonomicon.registry.DataComponentRegistry), reduced to what the mod calls.
 */
package com.klikli_dev.modonomicon.registry;

public final class DataComponentRegistry {
}
