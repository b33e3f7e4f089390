// Stand-in for Minecraft's Goal: only the members Fenvilia uses.
package net.minecraft.world.entity.ai.goal;

public abstract class Goal {
    private final java.util.EnumSet<Flag> flags = java.util.EnumSet.noneOf(Flag.class);

    public abstract boolean canUse();

    public boolean canContinueToUse() {
        return canUse();
    }

    public void start() {
    }

    public void stop() {
    }

    public void tick() {
    }

    public boolean requiresUpdateEveryTick() {
        return false;
    }

    public void setFlags(java.util.EnumSet<Flag> flags) {
        this.flags.clear();
        this.flags.addAll(flags);
    }

    public java.util.EnumSet<Flag> getFlags() {
        return flags;
    }

    public enum Flag {
        MOVE, LOOK, JUMP, TARGET
    }
}
