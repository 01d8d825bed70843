/*
 * Stand-in for Minecraft's GUI screen (net.minecraft.client.gui.screens.Screen). Not imported by the
 * mod by name: it is what a config screen factory makes. Nothing is shown, so it holds nothing.
 */
package net.minecraft.client.gui.screens;

public class Screen {
}
