/*
 * Stand-in for FML's mod container (net.neoforged.fml.ModContainer), reduced to what the mod calls.
 */
package net.neoforged.fml;

public class ModContainer {
}
