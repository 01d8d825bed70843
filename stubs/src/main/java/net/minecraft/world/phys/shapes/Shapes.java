/*
 * Stand-in for Minecraft's shape factory (net.minecraft.world.phys.shapes.Shapes): the empty shape
 * and the full block.
 */
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.world.phys.AABB;

public final class Shapes {

    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    /** The full cube from 0 to 1 on each axis. */
    public static VoxelShape block() {
        return BLOCK;
    }
}
