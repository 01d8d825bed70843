/*
 * Stand-in for Minecraft's overlay coordinates (net.minecraft.client.renderer.texture.OverlayTexture):
 * u is the white flash amount (0 to 15), v is 1 for the red hurt tint and 0 without; packed as
 * u | v << 16.
 */
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    public static final int NO_OVERLAY = pack(0, 0);

    private OverlayTexture() {
    }

    /** The flash amount 0..1 as a column 0..15. */
    public static int u(float flash) {
        return Math.round(Math.max(0.0F, Math.min(1.0F, flash)) * 15.0F);
    }

    public static int v(boolean hurt) {
        return hurt ? 1 : 0;
    }

    public static int pack(int u, int v) {
        return u | v << 16;
    }
}
