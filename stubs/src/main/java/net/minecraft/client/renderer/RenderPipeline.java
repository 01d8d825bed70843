/*
 * Stand-in for Minecraft's render pipeline (net.minecraft.client.renderer.RenderPipeline), reduced to what the mod calls.
 */
package net.minecraft.client.renderer;

public record RenderPipeline(String name) {
}
