/*
 * Stand-in for Minecraft's living render state (net.minecraft.client.renderer.entity.state.LivingEntityRenderState), reduced to what the mod calls.
 */
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState extends EntityRenderState {
}
