// Stand-in for NeoForge's FinalizeSpawnEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.entity.living;

/** A mob about to finish spawning; cancelling skips its spawn setup, and the spawn itself can be called off. */
public class FinalizeSpawnEvent {
    private final net.minecraft.world.entity.Mob entity;
    private final net.minecraft.server.level.ServerLevel level;
    private final net.minecraft.world.entity.EntitySpawnReason spawnType;
    private boolean canceled;
    /**
     * Never set here, unlike NeoForge's setSpawnCancelled, so this stays false.
     */
    private boolean spawnCancelled;

    public FinalizeSpawnEvent(net.minecraft.world.entity.Mob entity, net.minecraft.server.level.ServerLevel level,
            net.minecraft.world.entity.EntitySpawnReason spawnType) {
        this.entity = entity;
        this.level = level;
        this.spawnType = spawnType;
    }

    public net.minecraft.world.entity.Mob getEntity() { return entity; }

    /** The level the mob spawns in. */
    public net.minecraft.server.level.ServerLevel getLevel() { return level; }

    /** Why the mob spawns. */
    public net.minecraft.world.entity.EntitySpawnReason getSpawnType() { return spawnType; }

    public boolean isCanceled() { return canceled; }

    public void setCanceled(boolean canceled) { this.canceled = canceled; }

    /** Whether the mob will not be added to the level at all. */
    public boolean isSpawnCancelled() { return spawnCancelled; }
}
