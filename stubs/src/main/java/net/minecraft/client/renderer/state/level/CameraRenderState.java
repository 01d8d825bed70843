/*
 * Stand-in for Minecraft's per-frame camera state (net.minecraft.client.renderer.state.level.CameraRenderState),
 * handed to renderers' submit. The mod reads nothing from it.
 */
package net.minecraft.client.renderer.state.level;

public class CameraRenderState {
}
