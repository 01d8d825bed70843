/*
 * Stand-in for Minecraft's player face drawer (net.minecraft.client.gui.components.PlayerFaceExtractor):
 * draws a skin as a size x size square, optionally tinted. The stand-in draws the skin texture
 * whole rather than cutting out the face.
 */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.world.entity.player.PlayerSkin;

public final class PlayerFaceExtractor {
    private PlayerFaceExtractor() {
    }

    public static void extractRenderState(GuiGraphicsExtractor graphics, PlayerSkin skin, int x, int y, int size) {
        extractRenderState(graphics, skin, x, y, size, -1);
    }

    /** color is ARGB; -1 leaves the face untinted. */
    public static void extractRenderState(GuiGraphicsExtractor graphics, PlayerSkin skin, int x, int y, int size, int color) {
        graphics.blit(RenderPipelines.GUI_TEXTURED, skin.body().texturePath(), x, y, size, size, color);
    }
}
