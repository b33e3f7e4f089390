// Stand-in for NeoForge's LivingKnockBackEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.entity.living;

public class LivingKnockBackEvent {
    private final net.minecraft.world.entity.LivingEntity entity;
    private final float originalStrength;
    private float strength;
    private boolean canceled;

    /** An entity is about to be knocked back; cancelling prevents it. */
    public LivingKnockBackEvent(net.minecraft.world.entity.LivingEntity entity, float strength) {
        this.entity = entity;
        this.originalStrength = strength;
        this.strength = strength;
    }

    public net.minecraft.world.entity.LivingEntity getEntity() { return entity; }
    public float getOriginalStrength() { return originalStrength; }
    public float getStrength() { return strength; }
    public boolean isCanceled() { return canceled; }
    public void setCanceled(boolean canceled) { this.canceled = canceled; }
}
