// Stand-in for NeoForge's EntityTeleportEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.entity;

public class EntityTeleportEvent {
    private final net.minecraft.world.entity.Entity entity;
    private boolean canceled;

    /** An entity about to teleport. */
    public EntityTeleportEvent(net.minecraft.world.entity.Entity entity) {
        this.entity = entity;
    }

    public net.minecraft.world.entity.Entity getEntity() {
        return entity;
    }

    /** Whether a listener stopped the teleport. */
    public boolean isCanceled() {
        return canceled;
    }

}
