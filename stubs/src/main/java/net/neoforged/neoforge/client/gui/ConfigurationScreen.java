/*
 * Stand-in for NeoForge's generic config screen (net.neoforged.neoforge.client.gui.ConfigurationScreen):
 * the config screen of a mod's container, opened over a parent screen. Nothing is shown.
 */
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModContainer;

public class ConfigurationScreen extends Screen {
    private final ModContainer container;
    private final Screen parent;

    public ConfigurationScreen(ModContainer container, Screen parent) {
        this.container = container;
        this.parent = parent;
    }
}
