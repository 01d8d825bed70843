/*
 * Stand-in for Minecraft's hunger state (net.minecraft.world.food.FoodData), reduced to what the mod calls.
 */
package net.minecraft.world.food;

public class FoodData {
}
