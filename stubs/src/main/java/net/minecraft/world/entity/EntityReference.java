// Stand-in for Minecraft's EntityReference: only the members Fenvilia uses.
package net.minecraft.world.entity;

/** A reference to an entity by UUID that also keeps the entity while it is loaded. */
public class EntityReference<T extends Entity> {
    /** Whether the reference names this entity. */
    public boolean matches(Entity entity) {
        return entity != null && this.getUUID().equals(entity.getUUID());
    }
    private final java.util.UUID uuid;
    private T entity;

    private EntityReference(java.util.UUID uuid, T entity) {
        this.uuid = uuid;
        this.entity = entity;
    }

    public static <T extends Entity> EntityReference<T> of(T entity) {
        return new EntityReference<>(entity.getUUID(), entity);
    }

    public java.util.UUID getUUID() {
        return uuid;
    }

    /** The entity when it is in {@code level} and of the type; otherwise null. */
    public T getEntity(net.minecraft.world.level.Level level, Class<T> type) {
        if (entity != null && !entity.isRemoved() && entity.level() == level) return entity;
        Entity found = level == null ? null : level.getEntity(uuid);
        if (type.isInstance(found)) entity = type.cast(found);
        return type.isInstance(found) ? type.cast(found) : null;
    }

    public static LivingEntity getLivingEntity(EntityReference<LivingEntity> reference, net.minecraft.world.level.Level level) {
        return reference == null ? null : reference.getEntity(level, LivingEntity.class);
    }
}
