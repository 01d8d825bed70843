/*
 * Stand-in for NeoForge's config screen factory (net.neoforged.neoforge.client.gui.IConfigScreenFactory), reduced to what the mod calls.
 */
package net.neoforged.neoforge.client.gui;

@FunctionalInterface
public interface IConfigScreenFactory {
}
