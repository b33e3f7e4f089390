// Stand-in for Minecraft's NeutralMob: only the members Fenvilia uses.
package net.minecraft.world.entity;

/** A mob that is only hostile once angered. */
public interface NeutralMob {
    /** Who the mob stays angry at, or null. */
    EntityReference<LivingEntity> getPersistentAngerTarget();

    /** Forgets the anger and its target. */
    void stopBeingAngry();
}
