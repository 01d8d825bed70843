/*
 * Stand-in for Minecraft's path (net.minecraft.world.level.pathfinder.Path): where a mob means to
 * walk, and whether it can get there. The stand-in has no path search: navigation makes a path
 * straight to its target.
 */
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;

public class Path {

    private final BlockPos target;
    private final boolean reached;

    public Path(BlockPos target, boolean reached) {
        this.target = target;
        this.reached = reached;
    }

    public BlockPos getTarget() {
        return target;
    }

    /** True when the path ends at its target. */
    public boolean canReach() {
        return reached;
    }
}
