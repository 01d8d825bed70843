/*
 * Stand-in for Minecraft's hurt-overlay texture coordinates (net.minecraft.client.renderer.texture.OverlayTexture), reduced to what the mod calls.
 */
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
}
