/*
 * Stand-in for Minecraft's render pipelines (net.minecraft.client.renderer.RenderPipelines), reduced
 * to what the mod calls.
 */
package net.minecraft.client.renderer;

public final class RenderPipelines {
    /** Textured GUI drawing. */
    public static final RenderPipeline GUI_TEXTURED = new RenderPipeline("gui_textured");

    private RenderPipelines() {
    }
}
