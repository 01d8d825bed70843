/*
 * Stand-in for Minecraft's chunk position (net.minecraft.world.level.ChunkPos): the column of
 * 16x16 blocks a block lies in.
 */
package net.minecraft.world.level;

public record ChunkPos(int x, int z) {

    /** Both coordinates in one long: x in the low 32 bits, z in the high 32 bits. */
    public static long pack(int x, int z) {
        return (x & 0xFFFFFFFFL) | ((z & 0xFFFFFFFFL) << 32);
    }
}
