// Stand-in for Minecraft's EntityCollisionContext: only the members Fenvilia uses.
package net.minecraft.world.phys.shapes;

/** The collision context of an entity (or of nothing, when the entity is null). */
public class EntityCollisionContext extends CollisionContext {
    public EntityCollisionContext(net.minecraft.world.entity.Entity entity) {
        super(entity);
    }

    /** The entity the shapes are asked for, or null. */
    public net.minecraft.world.entity.Entity getEntity() {
        return entity;
    }
}
