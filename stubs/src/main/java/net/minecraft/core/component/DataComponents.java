/*
 * Stand-in for Minecraft's item component types (net.minecraft.core.component.DataComponents), reduced to what the mod calls.
 */
package net.minecraft.core.component;

public final class DataComponents {
}
