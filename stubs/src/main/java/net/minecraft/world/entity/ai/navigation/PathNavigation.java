/*
 * Stand-in for Minecraft's navigation (net.minecraft.world.entity.ai.navigation.PathNavigation):
 * there is no path search, so a mob's navigation keeps one goal (a position or an entity to
 * follow) and the speed to go there at, and each tick asks the move control to walk straight at
 * it, until the mob stands within reach of it (or the followed entity is gone).
 */
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

public class PathNavigation {

    protected final Mob mob;
    protected @Nullable Vec3 targetPos;
    protected @Nullable Entity targetEntity;
    protected double speedModifier;

    /** The level is not kept: a straight walk needs no map of it. */
    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
    }

    /** A straight path to the entity's block; with no path search every goal counts as reachable. */
    public @Nullable Path createPath(Entity entity, int accuracy) {
        return new Path(true);
    }

    /** Sets the goal to the position; true, as a straight walk is always found. */
    public boolean moveTo(double x, double y, double z, double speed) {
        this.targetPos = new Vec3(x, y, z);
        this.targetEntity = null;
        this.speedModifier = speed;
        return true;
    }

    /** Sets the goal to follow the entity; true, as a straight walk is always found. */
    public boolean moveTo(Entity entity, double speed) {
        this.targetEntity = entity;
        this.targetPos = null;
        this.speedModifier = speed;
        return true;
    }

    public void stop() {
        this.targetPos = null;
        this.targetEntity = null;
    }

    /** True when there is no goal. */
    public boolean isDone() {
        return targetPos == null && targetEntity == null;
    }

    public boolean isInProgress() {
        return !isDone();
    }

    /** Walks on toward the goal, or stops once the mob's feet are within reach of it (half its width, at least half a block). */
    public void tick() {
        if (isDone()) {
            return;
        }
        if (targetEntity != null && !targetEntity.isAlive()) {
            stop();
            return;
        }
        Vec3 goal = targetEntity != null ? targetEntity.position() : targetPos;
        double dx = goal.x - mob.getX();
        double dz = goal.z - mob.getZ();
        double reach = Math.max(0.5, mob.getBbWidth() / 2.0);
        if (dx * dx + dz * dz < reach * reach && Math.abs(goal.y - mob.getY()) < 1.0) {
            stop();
            return;
        }
        mob.getMoveControl().setWantedPosition(goal.x, goal.y, goal.z, speedModifier);
    }
}
