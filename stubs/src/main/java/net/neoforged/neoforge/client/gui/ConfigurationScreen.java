/*
 * Stand-in for NeoForge's config screen (net.neoforged.neoforge.client.gui.ConfigurationScreen), reduced to what the mod calls.
 */
package net.neoforged.neoforge.client.gui;

public class ConfigurationScreen {
}
