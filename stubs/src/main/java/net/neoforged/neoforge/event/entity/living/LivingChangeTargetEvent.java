// Stand-in for NeoForge's LivingChangeTargetEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;

/** A mob about to change its target; listeners may change the new target (null for none) or cancel. */
public class LivingChangeTargetEvent {
    private final LivingEntity entity;
    private LivingEntity newTarget;
    private boolean canceled;
    public boolean isCanceled() { return canceled; }
    public void setCanceled(boolean canceled) { this.canceled = canceled; }

    public LivingChangeTargetEvent(LivingEntity entity, LivingEntity target) {
        this.entity = entity;
        this.newTarget = target;
    }

    public LivingEntity getEntity() { return entity; }
    public LivingEntity getNewAboutToBeSetTarget() { return newTarget; }
    public void setNewAboutToBeSetTarget(LivingEntity target) { this.newTarget = target; }
}
