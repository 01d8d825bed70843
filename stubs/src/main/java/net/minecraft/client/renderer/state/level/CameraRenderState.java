/*
 * Stand-in for Minecraft's camera render state (net.minecraft.client.renderer.state.level.CameraRenderState), reduced to what the mod calls.
 */
package net.minecraft.client.renderer.state.level;

public class CameraRenderState {
}
