// Stand-in for Minecraft's GoalSelector: only the members Fenvilia uses.
package net.minecraft.world.entity.ai.goal;

/** Runs the usable goals in priority order; a goal waits while a running goal of equal or higher priority holds one of its flags. */
public class GoalSelector {
    private final java.util.Set<WrappedGoal> availableGoals = new java.util.LinkedHashSet<>();

    public void addGoal(int priority, Goal goal) {
        availableGoals.add(new WrappedGoal(priority, goal));
    }

    public void removeAllGoals(java.util.function.Predicate<Goal> filter) {
        availableGoals.removeIf(wrapped -> {
            if (!filter.test(wrapped.getGoal())) return false;
            wrapped.stop();
            return true;
        });
    }

    public java.util.Set<WrappedGoal> getAvailableGoals() {
        return availableGoals;
    }

    public void tick() {
        java.util.List<WrappedGoal> goals = new java.util.ArrayList<>(availableGoals);
        goals.sort(java.util.Comparator.comparingInt(WrappedGoal::getPriority));
        for (WrappedGoal goal : goals) if (goal.isRunning() && !goal.canContinueToUse()) goal.stop();
        for (WrappedGoal goal : goals) {
            if (goal.isRunning() || !goal.canUse()) continue;
            boolean blocked = goals.stream().anyMatch(other -> other != goal && other.isRunning()
                    && other.getPriority() <= goal.getPriority()
                    && !java.util.Collections.disjoint(other.getFlags(), goal.getFlags()));
            // Unlike Minecraft, which stops a lesser running goal that shares a flag, both run
            // here.
            if (!blocked) goal.start();
        }
        for (WrappedGoal goal : goals) if (goal.isRunning()) goal.tick();
    }
}
