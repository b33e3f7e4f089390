// Stand-in for NeoForge's EntityStruckByLightningEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LightningBolt;

/** Posted when lightning strikes an entity; cancelling spares the entity. */
public class EntityStruckByLightningEvent {
    private final Entity entity;
    private final LightningBolt lightning;
    private boolean canceled;

    public EntityStruckByLightningEvent(Entity entity, LightningBolt lightning) {
        this.entity = entity;
        this.lightning = lightning;
    }

    public Entity getEntity() { return entity; }
    public LightningBolt getLightning() { return lightning; }
    public boolean isCanceled() { return canceled; }
    public void setCanceled(boolean canceled) { this.canceled = canceled; }
}
