/*
 * Stand-in for Minecraft's chunk position (net.minecraft.world.level.ChunkPos): the column of
 * 16x16 blocks a block lies in. Only the packing of a column's coordinates into one long is used,
 * so none is built.
 */
package net.minecraft.world.level;

public final class ChunkPos {

    private ChunkPos() {
    }

    /** Both coordinates in one long: x in the low 32 bits, z in the high 32 bits. */
    public static long pack(int x, int z) {
        return (x & 0xFFFFFFFFL) | ((z & 0xFFFFFFFFL) << 32);
    }
}
