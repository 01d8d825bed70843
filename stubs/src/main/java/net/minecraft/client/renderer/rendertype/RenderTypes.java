/*
 * Stand-in for Minecraft's render type factories (net.minecraft.client.renderer.rendertype.RenderTypes), reduced to what the mod calls.
 */
package net.minecraft.client.renderer.rendertype;

public final class RenderTypes {
}
