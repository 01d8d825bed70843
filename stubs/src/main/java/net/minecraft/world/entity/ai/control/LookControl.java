/*
 * Stand-in for Minecraft's look control (net.minecraft.world.entity.ai.control.LookControl), reduced to what the mod calls.
 */
package net.minecraft.world.entity.ai.control;

public class LookControl {
}
