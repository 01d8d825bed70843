/*
 * Stand-in for Minecraft's navigation (net.minecraft.world.entity.ai.navigation.PathNavigation), reduced to what the mod calls.
 */
package net.minecraft.world.entity.ai.navigation;

public class PathNavigation {
}
