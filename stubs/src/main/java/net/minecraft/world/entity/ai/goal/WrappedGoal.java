// Stand-in for Minecraft's WrappedGoal: only the members Fenvilia uses.
package net.minecraft.world.entity.ai.goal;

/**
 * Two wrappers of the same goal are never equal in this stub, unlike Minecraft, which compares the
 * wrapped goals.
 */
public class WrappedGoal extends Goal {
    private final Goal goal;
    private final int priority;
    private boolean running;

    public WrappedGoal(int priority, Goal goal) {
        this.priority = priority;
        this.goal = goal;
    }

    public Goal getGoal() {
        return goal;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public boolean canUse() {
        return goal.canUse();
    }

    @Override
    public boolean canContinueToUse() {
        return goal.canContinueToUse();
    }

    @Override
    public void start() {
        if (running) return;
        running = true;
        goal.start();
    }

    @Override
    public void stop() {
        if (!running) return;
        running = false;
        goal.stop();
    }

    @Override
    public void tick() {
        goal.tick();
    }

    @Override
    public java.util.EnumSet<Flag> getFlags() {
        return goal.getFlags();
    }
}
