/*
 * Stand-in for Minecraft's per-frame game render state (net.minecraft.client.renderer.state.GameRenderState),
 * reduced to the window's state.
 */
package net.minecraft.client.renderer.state;

public class GameRenderState {
    public final WindowRenderState windowRenderState = new WindowRenderState();
}
