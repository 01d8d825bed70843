/*
 * Stand-in for Minecraft's dimension type (net.minecraft.world.level.dimension.DimensionType): the
 * fixed traits of a dimension, here its sky, its ceiling and its build height.
 */
package net.minecraft.world.level.dimension;

public record DimensionType(boolean hasSkyLight, boolean hasCeiling, int minY, int height) {

    public static final DimensionType OVERWORLD = new DimensionType(true, false, -64, 384);
    public static final DimensionType NETHER = new DimensionType(false, true, 0, 256);
}
