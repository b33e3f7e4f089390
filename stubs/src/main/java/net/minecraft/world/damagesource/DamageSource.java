// Stand-in for Minecraft's DamageSource: only the members Fenvilia uses.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

/** One hit: its damage type, the entity that dealt it directly and the entity behind it. */
public class DamageSource {
    /** Where the hit came from: the given position, else the direct entity's, else null. */
    public net.minecraft.world.phys.Vec3 getSourcePosition() {
        if (this.sourcePosition != null) return this.sourcePosition;
        return this.getDirectEntity() == null ? null : this.getDirectEntity().position();
    }
    private final Holder<DamageType> type;
    private final Entity directEntity;
    private final Entity causingEntity;

    private final net.minecraft.world.phys.Vec3 sourcePosition;

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) {
        this(type, directEntity, causingEntity, null);
    }

    /** A hit that came from {@code sourcePosition} (null: from the direct entity). */
    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity, net.minecraft.world.phys.Vec3 sourcePosition) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.sourcePosition = sourcePosition;
    }

    /** Dealt directly by the entity (or by nothing when null). */
    public DamageSource(Holder<DamageType> type, Entity entity) {
        this(type, entity, entity);
    }

    public DamageSource(Holder<DamageType> type) {
        this(type, null, null);
    }

    public Holder<DamageType> typeHolder() {
        return this.type;
    }

    /** The entity behind the hit (the shooter of an arrow). */
    public Entity getEntity() {
        return this.causingEntity;
    }

    /** The entity that touched the victim (the arrow itself). */
    public Entity getDirectEntity() {
        return this.directEntity;
    }

    /** Whether the damage type is the one with this key. */
    public boolean is(ResourceKey<DamageType> key) {
        return this.type instanceof Holder.Reference<DamageType> reference && reference.key().equals(key);
    }

    /** Whether the damage type is in the tag. */
    public boolean is(TagKey<DamageType> tag) {
        return net.minecraft.core.Registry.forKey(Registries.DAMAGE_TYPE).get(tag)
                .map(set -> set.stream().anyMatch(holder -> holder == this.type
                        || holder instanceof Holder.Reference<DamageType> ref && this.type instanceof Holder.Reference<DamageType> own && ref.key().equals(own.key())))
                .orElse(false);
    }
}
