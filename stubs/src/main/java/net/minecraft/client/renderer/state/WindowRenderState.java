/*
 * Stand-in for Minecraft's window render state (net.minecraft.client.renderer.state.WindowRenderState),
 * reduced to the line width suited to the window, in pixels.
 */
package net.minecraft.client.renderer.state;

public class WindowRenderState {
    public float appropriateLineWidth = 1.0F;
}
