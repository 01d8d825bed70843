/*
 * Stand-in for Minecraft's body rotation control (net.minecraft.world.entity.ai.control.BodyRotationControl), reduced to what the mod calls.
 */
package net.minecraft.world.entity.ai.control;

public class BodyRotationControl {
}
