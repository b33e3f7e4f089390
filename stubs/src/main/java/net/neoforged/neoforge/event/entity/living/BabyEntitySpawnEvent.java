// Stand-in for NeoForge's BabyEntitySpawnEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.entity.living;

/** Two mobs about to have a child; cancelling stops the birth. */
public class BabyEntitySpawnEvent {
    private final net.minecraft.world.entity.Mob parentA;
    private final net.minecraft.world.entity.Mob parentB;
    /**
     * No setter, unlike NeoForge; the child cannot be replaced.
     */
    private net.minecraft.world.entity.AgeableMob child;
    private boolean canceled;

    public BabyEntitySpawnEvent(net.minecraft.world.entity.Mob parentA, net.minecraft.world.entity.Mob parentB,
            net.minecraft.world.entity.AgeableMob child) {
        this.parentA = parentA;
        this.parentB = parentB;
        this.child = child;
    }

    public net.minecraft.world.entity.Mob getParentA() { return parentA; }

    public net.minecraft.world.entity.Mob getParentB() { return parentB; }

    /** The child, or null when there is none. */
    public net.minecraft.world.entity.AgeableMob getChild() { return child; }

    public boolean isCanceled() { return canceled; }

    public void setCanceled(boolean canceled) { this.canceled = canceled; }
}
