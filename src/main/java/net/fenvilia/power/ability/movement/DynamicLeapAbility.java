/*
 * Gives an entity an instant push along its view direction the moment the ability starts, usable
 * in midair. The codec reads an optional velocity value holder plus the standard ability
 * properties. firstTick resolves that holder once per activation, clamps it and hands the scaled
 * look vector to DirectedMotionAbility.motion on the server only. Nothing is kept between ticks,
 * so each activation pushes once.
 */
package net.fenvilia.power.ability.movement;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.logic.value.holder.FloatValueHolder;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/**
 * Immediate look-directed leap on activation, including in midair.
 *
 * <p>The impulse velocity is a {@link FloatValueHolder}, resolved against the activating
 * {@link AbilityInstance}'s {@link DataContext} and clamped to 0-16. The impulse is applied on the
 * server through {@link DirectedMotionAbility#motion}, and fall distance is reset. No flight
 * attribute or jump input is involved.
 */
public final class DynamicLeapAbility extends Ability {

    /**
     * The velocity field may be a constant or a dynamic value; when it is absent, a constant 0.3
     * is used.
     */
    public static final MapCodec<DynamicLeapAbility> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            FloatValueHolder.CODEC.optionalFieldOf("velocity", new FloatValueHolder(0.3F)).forGetter(a -> a.velocity),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()
    ).apply(instance, DynamicLeapAbility::new));

    private final FloatValueHolder velocity;

    public DynamicLeapAbility(FloatValueHolder velocity, AbilityProperties properties, AbilityStateManager stateManager, List<EnergyBarUsage> energyBarUsages) {
        super(properties, stateManager, energyBarUsages);
        this.velocity = velocity;
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.DYNAMIC_LEAP.get();
    }

    @Override
    public void firstTick(LivingEntity entity, AbilityInstance<?> instance) {
        // The impulse is applied only on the server; the client returns before resolving the
        // value.
        if (entity.level().isClientSide()) {
            return;
        }
        // The holder is resolved with the activating entity and instance as context, so a dynamic
        // value can give a different speed on each activation.
        float speed = this.velocity.get(DataContext.forAbility(entity, instance));
        // Out-of-range results are pinned: a resolved -2 becomes 0 (no push) and 20 becomes 16.
        speed = Math.clamp(speed, 0.0F, 16.0F);
        // getLookAngle is a unit vector, so the passed vector's length equals speed; looking
        // straight down with speed 2 gives (0, -2, 0).
        DirectedMotionAbility.motion(entity, entity.getLookAngle().scale(speed));
        // Clears fall distance gathered before the leap so it does not count toward later fall
        // damage.
        entity.resetFallDistance();
    }

    public static final class Serializer extends FenviliaAbilitySerializer<DynamicLeapAbility> {

        @Override
        public MapCodec<DynamicLeapAbility> codec() {
            return CODEC;
        }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Ability, DynamicLeapAbility> builder, HolderLookup.Provider registries) {
            builder.setDescription("Immediate look-directed leap on ability activation, including in midair. Does not require a jump input or change flight attributes.");

            builder.addOptional("velocity", TYPE_FLOAT_VALUE, "Impulse speed; accepts a constant or dynamic float value.", 0.3F);
        }
    }
}
