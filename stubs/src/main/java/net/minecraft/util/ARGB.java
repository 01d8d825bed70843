/*
 * Stand-in for Minecraft's colour packing (net.minecraft.util.ARGB), reduced to what the mod calls.
 */
package net.minecraft.util;

public final class ARGB {
}
