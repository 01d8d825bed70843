/*
 * Stand-in for Minecraft's font (net.minecraft.client.gui.Font): a fixed-width font, every character
 * the same number of GUI pixels wide.
 */
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    /** Height of a line of text in GUI pixels. */
    public final int lineHeight = 9;
    private final int charWidth;

    public Font(int charWidth) {
        this.charWidth = charWidth;
    }

    /** Width in GUI pixels of the text as shown. */
    public int width(Component text) {
        return text.getString().length() * charWidth;
    }
}
