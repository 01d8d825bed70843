/*
 * Stand-in for Minecraft's goal scheduler (net.minecraft.world.entity.ai.goal.GoalSelector): keeps
 * a mob's goals with their priorities (lower runs first). Running them comes with the world's AI
 * rules.
 */
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.List;

public class GoalSelector {

    private final List<PrioritizedGoal> goals = new ArrayList<>();

    public void addGoal(int priority, Goal goal) {
        goals.add(new PrioritizedGoal(priority, goal));
    }

    /** A goal and its priority. */
    private record PrioritizedGoal(int priority, Goal goal) {
    }
}
