/*
 * Stand-in for Minecraft's player-like render state (net.minecraft.client.renderer.entity.state.AvatarRenderState), reduced to what the mod calls.
 */
package net.minecraft.client.renderer.entity.state;

public class AvatarRenderState extends HumanoidRenderState {
}
