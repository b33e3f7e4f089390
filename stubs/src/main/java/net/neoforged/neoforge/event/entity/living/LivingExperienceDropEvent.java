// Stand-in for NeoForge's LivingExperienceDropEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;

/** Posted when a dying entity is about to drop experience. */
public class LivingExperienceDropEvent {
    private final LivingEntity entity;
    /**
     * No setDroppedExperience here, unlike NeoForge.
     */
    private int droppedExperience;

    public LivingExperienceDropEvent(LivingEntity entity, int droppedExperience) {
        this.entity = entity;
        this.droppedExperience = droppedExperience;
    }

    public LivingEntity getEntity() { return entity; }
    public int getDroppedExperience() { return droppedExperience; }
}
