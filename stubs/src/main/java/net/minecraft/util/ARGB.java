/*
 * Stand-in for Minecraft's colour packing (net.minecraft.util.ARGB): colours as 0xAARRGGBB ints.
 */
package net.minecraft.util;

public final class ARGB {

    private ARGB() {
    }

    /** The colour rgb (its alpha byte ignored) with alpha from 0 to 1. */
    public static int color(float alpha, int rgb) {
        int a = Math.round(Math.min(Math.max(alpha, 0.0F), 1.0F) * 255.0F);
        return a << 24 | rgb & 0xFFFFFF;
    }
}
