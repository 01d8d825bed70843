/*
 * Stand-in for Minecraft's client (net.minecraft.client.Minecraft): the one client instance, with the
 * level and local player it shows (null while there are none), its font and game renderer, and
 * whether smart culling is on.
 */
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.GameRenderer;

import org.jspecify.annotations.Nullable;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    /** A fixed-width font, 6 GUI pixels per character. */
    public final Font font = new Font(6);
    public final GameRenderer gameRenderer = new GameRenderer();
    public @Nullable ClientLevel level;
    public @Nullable AbstractClientPlayer player;
    public boolean smartCull = true;

    private Minecraft() {
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }
}
