/*
 * Stand-in for Minecraft's in-game HUD (net.minecraft.client.gui.Gui), reduced to the boss bars.
 */
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.BossHealthOverlay;

public class Gui {
    private final BossHealthOverlay bossOverlay;

    public Gui(Font font) {
        this.bossOverlay = new BossHealthOverlay(font);
    }

    public BossHealthOverlay getBossOverlay() {
        return bossOverlay;
    }

    public void extractRenderState(GuiGraphicsExtractor graphics) {
        bossOverlay.extractRenderState(graphics);
    }
}
