/*
 * Stand-in for Minecraft's block shape (net.minecraft.world.phys.shapes.VoxelShape): the boxes a
 * block occupies, in the block's own 0..1 space. Shapes makes the common ones.
 */
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.world.phys.AABB;

public class VoxelShape {

    private final List<AABB> boxes;

    public VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    /** The boxes of the shape, in the block's own space. */
    public List<AABB> toAabbs() {
        return boxes;
    }
}
