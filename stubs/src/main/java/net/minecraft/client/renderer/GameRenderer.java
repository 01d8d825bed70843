/*
 * Stand-in for Minecraft's game renderer (net.minecraft.client.renderer.GameRenderer), reduced to the
 * per-frame state the mod reads.
 */
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.state.GameRenderState;

public class GameRenderer {
    private final GameRenderState gameRenderState = new GameRenderState();

    public GameRenderState gameRenderState() {
        return gameRenderState;
    }
}
