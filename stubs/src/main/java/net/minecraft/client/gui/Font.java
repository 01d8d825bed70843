/*
 * Stand-in for Minecraft's GUI font (net.minecraft.client.gui.Font), reduced to what the mod calls.
 */
package net.minecraft.client.gui;

public class Font {
}
