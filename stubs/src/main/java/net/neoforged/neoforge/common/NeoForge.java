/*
 * Stand-in for NeoForge's game event bus (net.neoforged.neoforge.common.NeoForge), reduced to what the mod calls.
 */
package net.neoforged.neoforge.common;

public final class NeoForge {
}
