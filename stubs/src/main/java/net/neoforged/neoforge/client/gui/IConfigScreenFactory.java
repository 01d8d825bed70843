/*
 * Stand-in for NeoForge's config screen factory (net.neoforged.neoforge.client.gui.IConfigScreenFactory):
 * the extension point a mod registers to build its config screen over the mod list screen.
 */
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModContainer;

@FunctionalInterface
public interface IConfigScreenFactory {
    Screen createScreen(ModContainer container, Screen modListScreen);
}
