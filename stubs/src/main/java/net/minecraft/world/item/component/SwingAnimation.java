/*
 * Stand-in for Minecraft's swing component (net.minecraft.world.item.component.SwingAnimation), reduced to what the mod calls.
 */
package net.minecraft.world.item.component;

public record SwingAnimation() {
}
