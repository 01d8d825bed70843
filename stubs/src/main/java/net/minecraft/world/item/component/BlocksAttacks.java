/*
 * Stand-in for Minecraft's shield component (net.minecraft.world.item.component.BlocksAttacks), reduced to what the mod calls.
 */
package net.minecraft.world.item.component;

public record BlocksAttacks() {
}
