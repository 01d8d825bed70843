/*
 * Stand-in for Minecraft's packed light helpers (net.minecraft.util.LightCoordsUtil): light
 * packed in one int, block light (0-15) in bits 4-7 and sky light (0-15) in bits 20-23.
 */
package net.minecraft.util;

public final class LightCoordsUtil {

    private LightCoordsUtil() {
    }

    public static int pack(int blockLight, int skyLight) {
        return (blockLight & 0xF) << 4 | (skyLight & 0xF) << 20;
    }

    /** The packed light with its block light replaced, its sky light kept. */
    public static int withBlock(int coords, int blockLight) {
        return coords & ~0xFFFF | (blockLight & 0xF) << 4;
    }
}
