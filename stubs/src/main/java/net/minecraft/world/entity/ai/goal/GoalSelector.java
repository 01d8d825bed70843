/*
 * Stand-in for Minecraft's goal scheduler (net.minecraft.world.entity.ai.goal.GoalSelector): keeps
 * a mob's goals with their priorities (lower comes first) and runs them. Each tick running goals
 * that can no longer continue stop; then each idle goal, in priority order, starts when it can be
 * used and every control (flag) it wants is free or held by a goal of lower priority, which
 * stops and hands the control over. Running goals tick every tick when they ask
 * for it, else every other tick.
 */
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class GoalSelector {

    private final List<PrioritizedGoal> goals = new ArrayList<>();
    private final Map<Goal.Flag, PrioritizedGoal> holders = new EnumMap<>(Goal.Flag.class);
    private int ticks;

    public void addGoal(int priority, Goal goal) {
        goals.add(new PrioritizedGoal(priority, goal));
        goals.sort(Comparator.comparingInt(PrioritizedGoal::priority));
    }

    public void tick() {
        ticks++;
        for (PrioritizedGoal entry : goals) {
            if (entry.running && !entry.goal.canContinueToUse()) {
                stop(entry);
            }
        }
        for (PrioritizedGoal entry : goals) {
            if (!entry.running && canTakeFlags(entry) && entry.goal.canUse()) {
                for (Goal.Flag flag : entry.goal.getFlags()) {
                    PrioritizedGoal holder = holders.get(flag);
                    if (holder != null && holder.running) stop(holder);
                    holders.put(flag, entry);
                }
                entry.running = true;
                entry.goal.start();
            }
        }
        for (PrioritizedGoal entry : goals) {
            if (entry.running && (entry.goal.requiresUpdateEveryTick() || ticks % 2 == 0)) {
                entry.goal.tick();
            }
        }
    }

    /** Every flag the goal wants is free, or held by a goal that comes after it. */
    private boolean canTakeFlags(PrioritizedGoal entry) {
        for (Goal.Flag flag : entry.goal.getFlags()) {
            PrioritizedGoal holder = holders.get(flag);
            if (holder != null && holder.running && holder.priority <= entry.priority) {
                return false;
            }
        }
        return true;
    }

    private void stop(PrioritizedGoal entry) {
        entry.running = false;
        entry.goal.stop();
        holders.values().removeIf(holder -> holder == entry);
    }

    /** A goal, its priority, and whether it runs now. */
    private static final class PrioritizedGoal {
        final int priority;
        final Goal goal;
        boolean running;

        PrioritizedGoal(int priority, Goal goal) {
            this.priority = priority;
            this.goal = goal;
        }

        int priority() {
            return priority;
        }
    }
}
