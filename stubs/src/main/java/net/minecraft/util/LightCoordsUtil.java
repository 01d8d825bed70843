/*
 * Stand-in for Minecraft's packed light helpers (net.minecraft.util.LightCoordsUtil), reduced to what the mod calls.
 */
package net.minecraft.util;

public final class LightCoordsUtil {
}
