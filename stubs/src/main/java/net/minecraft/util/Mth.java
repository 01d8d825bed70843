/*
 * Stand-in for Minecraft's maths helpers (net.minecraft.util.Mth), reduced to what the mod calls.
 */
package net.minecraft.util;

public final class Mth {
}
