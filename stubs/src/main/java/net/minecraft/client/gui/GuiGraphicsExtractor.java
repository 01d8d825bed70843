/*
 * Stand-in for Minecraft's GUI draw recorder (net.minecraft.client.gui.GuiGraphicsExtractor), reduced to what the mod calls.
 */
package net.minecraft.client.gui;

public class GuiGraphicsExtractor {
}
