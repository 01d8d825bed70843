/*
 * Stand-in for Minecraft's item component type (net.minecraft.core.component.DataComponentType), reduced to what the mod calls.
 */
package net.minecraft.core.component;

public final class DataComponentType<T> {
}
