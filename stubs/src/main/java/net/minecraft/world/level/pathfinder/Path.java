/*
 * Stand-in for Minecraft's path (net.minecraft.world.level.pathfinder.Path): whether a mob can get
 * where it means to walk. The stand-in has no path search: navigation makes a path straight to its
 * target.
 */
package net.minecraft.world.level.pathfinder;

public class Path {

    private final boolean reached;

    public Path(boolean reached) {
        this.reached = reached;
    }

    /** True when the path ends at its target. */
    public boolean canReach() {
        return reached;
    }
}
