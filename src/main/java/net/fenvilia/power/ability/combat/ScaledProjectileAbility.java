/*
 * Each enabled server tick, a copy of the configured projectile's entity data is given a freshly
 * resolved damage value, and a native ProjectileAbility built from those settings is ticked once
 * as enabled. The damage holder is evaluated against the shooter and this instance at that moment,
 * so dynamic values reflect the current state.
 */
package net.fenvilia.power.ability.combat;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.logic.value.holder.FloatValueHolder;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.ability.ProjectileAbility;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class ScaledProjectileAbility extends Ability {
    public static final MapCodec<ScaledProjectileAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
        ProjectileAbility.CODEC.fieldOf("projectile").forGetter(a -> a.projectile),
        FloatValueHolder.CODEC.fieldOf("damage").forGetter(a -> a.damage),
        propertiesCodec(), stateCodec(), energyBarUsagesCodec()
    ).apply(i, ScaledProjectileAbility::new));
    /**
     * Holds the wrapped projectile settings; only its fields are read here, to build a new
     * ProjectileAbility on each fire.
     */
    private final ProjectileAbility projectile;
    private final FloatValueHolder damage;

    public ScaledProjectileAbility(ProjectileAbility projectile, FloatValueHolder damage, AbilityProperties props, AbilityStateManager state, List<EnergyBarUsage> usages) {
        super(props, state, usages); this.projectile = projectile; this.damage = damage;
    }

    @Override public AbilitySerializer<?> getSerializer() { return FenviliaAbilities.SCALED_PROJECTILE.get(); }
    @Override public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
        if (enabled && !entity.level().isClientSide()) {
            // Copying keeps the configured tag unchanged, so one fire's damage does not carry into
            // the next.
            CompoundTag data = projectile.entityData.copy();
            // Negative results are clamped to 0; for example, -3 becomes 0 while 7.5 stays 7.5.
            data.putFloat("damage", Math.max(0, damage.get(DataContext.forAbility(entity, instance))));
            // This ability's properties, state manager and energy bar usages are passed through,
            // and the delegate's tick result is returned as this tick's result.
            return new ProjectileAbility(projectile.entityType, data, projectile.inaccuracy, projectile.velocity, projectile.swingingArm, projectile.ignorePlayerMovement, projectile.offset, getProperties(), getStateManager(), getEnergyBarUsages()).tick(entity, instance, true);
        }
        // When disabled or on the client, nothing is fired and the tick still reports true.
        return true;
    }

    public static final class Serializer extends FenviliaAbilitySerializer<ScaledProjectileAbility> {
        public MapCodec<ScaledProjectileAbility> codec() { return CODEC; }
        public void addDocumentation(CodecDocumentationBuilder<Ability, ScaledProjectileAbility> b, HolderLookup.Provider r) {
            b.setDescription("Native Palladium projectile with damage resolved from the shooter's dynamic value at firing time.");
            b.add("projectile", SettingType.simple("projectile"), "Settings of the native palladium:projectile ability, without type.");
            b.add("damage", TYPE_FLOAT_VALUE, "Direct projectile damage; accepts constants or dynamic attributes.");
        }
    }
}
