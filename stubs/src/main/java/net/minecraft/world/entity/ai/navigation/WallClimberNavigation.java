/*
 * Stand-in for Minecraft's wall-climbing navigation (net.minecraft.world.entity.ai.navigation.WallClimberNavigation), reduced to what the mod calls.
 */
package net.minecraft.world.entity.ai.navigation;

public class WallClimberNavigation extends PathNavigation {
}
