/*
 * Stand-in for Minecraft's humanoid mob renderer (net.minecraft.client.renderer.entity.HumanoidMobRenderer), reduced to what the mod calls.
 */
package net.minecraft.client.renderer.entity;

public abstract class HumanoidMobRenderer {
}
