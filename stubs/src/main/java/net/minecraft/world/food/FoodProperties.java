/*
 * Stand-in for Minecraft's food component (net.minecraft.world.food.FoodProperties), reduced to what the mod calls.
 */
package net.minecraft.world.food;

public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat) {
}
