/*
 * Stand-in for Minecraft's AI goal (net.minecraft.world.entity.ai.goal.Goal): one behaviour of a
 * mob, run by a GoalSelector while canUse/canContinueToUse allow, holding the controls in its
 * flags. start runs when it begins, tick while it runs, stop when it ends.
 */
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

public abstract class Goal {

    private final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);

    public abstract boolean canUse();

    public boolean canContinueToUse() {
        return canUse();
    }

    /** False when ticking every other tick is enough. */
    public boolean requiresUpdateEveryTick() {
        return false;
    }

    public void start() {
    }

    public void stop() {
    }

    public void tick() {
    }

    public void setFlags(EnumSet<Flag> flags) {
        this.flags.clear();
        this.flags.addAll(flags);
    }

    public EnumSet<Flag> getFlags() {
        return flags;
    }

    public enum Flag {
        MOVE, LOOK, JUMP, TARGET
    }
}
