// Stand-in for NeoForge's EntityLeaveLevelEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class EntityLeaveLevelEvent {
    private final Entity entity;
    private final Level level;

    /** An entity leaving a level (removed, unloaded or changing dimension). */
    public EntityLeaveLevelEvent(Entity entity, Level level) {
        this.entity = entity;
        this.level = level;
    }

    public Entity getEntity() { return entity; }
    public Level getLevel() { return level; }
}
