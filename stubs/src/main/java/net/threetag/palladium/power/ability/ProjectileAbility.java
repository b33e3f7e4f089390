// Stand-in for Palladium's ProjectileAbility: only the members Fenvilia uses.
package net.threetag.palladium.power.ability;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.Vec3;
import net.threetag.palladium.entity.ArmSetting;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/**
 * Fires one entity of {@code entityType}, loaded from {@code entityData}, from the eyes (moved by
 * {@code offset}) along the look direction, once per tick while enabled.
 */
public class ProjectileAbility extends Ability {

    @SuppressWarnings("unchecked")
    private static final Codec<EntityType<Entity>> ENTITY_TYPE_CODEC = BuiltInRegistries.ENTITY_TYPE.byNameCodec()
            .xmap(type -> (EntityType<Entity>) (EntityType<?>) type, type -> type);

    public static final MapCodec<ProjectileAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            ENTITY_TYPE_CODEC.fieldOf("entity_type").forGetter(a -> a.entityType),
            CompoundTag.CODEC.optionalFieldOf("entity_data", new CompoundTag()).forGetter(a -> a.entityData),
            Codec.FLOAT.optionalFieldOf("inaccuracy", 0.0F).forGetter(a -> a.inaccuracy),
            Codec.FLOAT.optionalFieldOf("velocity", 1.5F).forGetter(a -> a.velocity),
            ArmSetting.CODEC.optionalFieldOf("swinging_arm", ArmSetting.NONE).forGetter(a -> a.swingingArm),
            Codec.BOOL.optionalFieldOf("ignore_player_movement", false).forGetter(a -> a.ignorePlayerMovement),
            Vec3.CODEC.optionalFieldOf("offset", Vec3.ZERO).forGetter(a -> a.offset),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()
    ).apply(i, ProjectileAbility::new));

    private static final Serializer SERIALIZER = AbilitySerializers.register("projectile", new Serializer());

    public final EntityType<Entity> entityType;
    public final CompoundTag entityData;
    public final float inaccuracy;
    public final float velocity;
    public final ArmSetting swingingArm;
    public final boolean ignorePlayerMovement;
    public final Vec3 offset;

    public ProjectileAbility(EntityType<Entity> entityType, CompoundTag entityData, float inaccuracy, float velocity, ArmSetting swingingArm,
                             boolean ignorePlayerMovement, Vec3 offset, AbilityProperties properties, AbilityStateManager stateManager,
                             List<EnergyBarUsage> energyBarUsages) {
        super(properties, stateManager, energyBarUsages);
        this.entityType = entityType;
        this.entityData = entityData;
        this.inaccuracy = inaccuracy;
        this.velocity = velocity;
        this.swingingArm = swingingArm;
        this.ignorePlayerMovement = ignorePlayerMovement;
        this.offset = offset;
    }

    /** Fires when enabled on the server; returns whether a projectile entered the world. */
    @Override
    public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
        if (!enabled || entity.level().isClientSide()) return false;
        Entity spawned = this.entityType.create(entity.level(), EntitySpawnReason.TRIGGERED);
        if (spawned == null) return false;
        spawned.load(TagValueInput.create(ProblemReporter.DISCARDING, entity.registryAccess(), this.entityData));
        Vec3 look = entity.getLookAngle();
        spawned.setPos(entity.getEyePosition().add(this.offset));
        if (spawned instanceof Projectile projectile) {
            projectile.setOwner(entity);
            projectile.shoot(look.x, look.y, look.z, this.velocity, this.inaccuracy);
            if (!this.ignorePlayerMovement) {
                Vec3 motion = entity.getDeltaMovement();
                projectile.setDeltaMovement(projectile.getDeltaMovement().add(motion.x, entity.onGround() ? 0.0D : motion.y, motion.z));
            }
        } else {
            spawned.setDeltaMovement(look.scale(this.velocity));
        }
        return entity.level().addFreshEntity(spawned);
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return SERIALIZER;
    }

    /** Reads "palladium:projectile". */
    public static class Serializer extends AbilitySerializer<ProjectileAbility> {
        @Override
        public MapCodec<ProjectileAbility> codec() {
            return CODEC;
        }
    }
}
