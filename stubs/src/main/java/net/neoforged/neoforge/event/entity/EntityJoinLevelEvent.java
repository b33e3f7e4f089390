// Stand-in for NeoForge's EntityJoinLevelEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** An entity about to join a level; cancelling keeps it out. */
public class EntityJoinLevelEvent {
    private final Entity entity;
    private final Level level;
    private final boolean loadedFromDisk;
    private boolean canceled;
    public boolean isCanceled() { return canceled; }
    public void setCanceled(boolean canceled) { this.canceled = canceled; }

    public EntityJoinLevelEvent(Entity entity, Level level, boolean loadedFromDisk) {
        this.entity = entity;
        this.level = level;
        this.loadedFromDisk = loadedFromDisk;
    }

    public Entity getEntity() { return entity; }
    public Level getLevel() { return level; }
    /** Whether the entity was loaded with its chunk rather than newly spawned. */
    public boolean loadedFromDisk() { return loadedFromDisk; }
}
