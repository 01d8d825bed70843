/*
 * Stand-in for NeoForge's physical sides (net.neoforged.api.distmarker.Dist), reduced to what the mod calls.
 */
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER
}
