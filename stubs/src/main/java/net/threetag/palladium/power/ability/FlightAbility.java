// Stand-in for Palladium's FlightAbility: only the members Fenvilia uses.
package net.threetag.palladium.power.ability;

import java.util.List;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.entity.flight.FlightType;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/** An ability that lets its holder fly, faster or slower by its speed multiplier. */
public abstract class FlightAbility extends Ability {
    /** The flight this ability starts, or null when it names none. */
    private FlightType flightType;

    protected FlightAbility(FlightType flightType, float speedMultiplier, AbilityProperties properties, AbilityStateManager stateManager,
                            List<EnergyBarUsage> energyBarUsages) {
        this(speedMultiplier, properties, stateManager, energyBarUsages);
        this.flightType = flightType;
    }

    public FlightType getFlightType() {
        return flightType;
    }

    /** Palladium's plain flight ability: a flight type and a speed multiplier. */
    private static final class Basic extends FlightAbility {
        Basic(FlightType flightType, float speedMultiplier, AbilityProperties properties, AbilityStateManager stateManager,
              List<EnergyBarUsage> energyBarUsages) {
            super(flightType, speedMultiplier, properties, stateManager, energyBarUsages);
        }

        @Override
        public AbilitySerializer<?> getSerializer() {
            return AbilitySerializers.FLIGHT.get();
        }
    }

    /** Reads "palladium:flight": an optional flight type and a speed multiplier (1 by default). */
    public static final class Serializer extends AbilitySerializer<FlightAbility> {
        @Override
        public com.mojang.serialization.MapCodec<FlightAbility> codec() {
            return com.mojang.serialization.codecs.RecordCodecBuilder.mapCodec(i -> i.group(
                    FlightType.CODEC.optionalFieldOf("flight_type").forGetter(a -> java.util.Optional.ofNullable(a.getFlightType())),
                    com.mojang.serialization.Codec.FLOAT.optionalFieldOf("speed_multiplier", 1.0F).forGetter(a -> a.speedMultiplier),
                    Ability.<FlightAbility>propertiesCodec(), Ability.<FlightAbility>stateCodec(), Ability.<FlightAbility>energyBarUsagesCodec()
            ).apply(i, (type, speed, properties, state, usages) -> new Basic(type.orElse(null), speed, properties, state, usages)));
        }
    }

    private final float speedMultiplier;

    protected FlightAbility(float speedMultiplier, AbilityProperties properties, AbilityStateManager stateManager,
                            List<EnergyBarUsage> energyBarUsages) {
        super(properties, stateManager, energyBarUsages);
        this.speedMultiplier = speedMultiplier;
    }

    /** The flight speed factor the entity's enabled flight abilities give together (1 with none). */
    public static float getSpeedMultiplier(LivingEntity entity, FlightType type) {
        float multiplier = 1.0F;
        for (AbilityInstance<?> instance : AbilityUtil.getInstances(entity)) {
            if (instance.isEnabled() && instance.getAbility() instanceof FlightAbility flight) multiplier *= flight.speedMultiplier;
        }
        return multiplier;
    }
}
