/*
 * Stand-in for Minecraft's humanoid render state (net.minecraft.client.renderer.entity.state.HumanoidRenderState), reduced to what the mod calls.
 */
package net.minecraft.client.renderer.entity.state;

public class HumanoidRenderState extends LivingEntityRenderState {
}
