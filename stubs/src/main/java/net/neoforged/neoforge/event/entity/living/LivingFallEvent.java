// Stand-in for NeoForge's LivingFallEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;

public class LivingFallEvent {
    private final LivingEntity entity;
    /**
     * Final here with no setter, unlike NeoForge, whose event also has setDistance.
     */
    private final double distance;
    private float damageMultiplier;
    private boolean canceled;

    /** An entity landing after falling {@code distance} blocks. */
    public LivingFallEvent(LivingEntity entity, double distance, float damageMultiplier) {
        this.entity = entity;
        this.distance = distance;
        this.damageMultiplier = damageMultiplier;
    }

    public LivingEntity getEntity() { return entity; }
    public double getDistance() { return distance; }
    public void setDamageMultiplier(float damageMultiplier) { this.damageMultiplier = damageMultiplier; }
    public float getDamageMultiplier() { return damageMultiplier; }
    public boolean isCanceled() { return canceled; }
    public void setCanceled(boolean canceled) { this.canceled = canceled; }
}
