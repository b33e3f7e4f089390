// Stand-in for Palladium's FlightType: only the members Fenvilia uses.
package net.threetag.palladium.entity.flight;

import net.minecraft.world.entity.LivingEntity;

/** A kind of flight: when it may start and the controller that moves the entity while flying. */
public abstract class FlightType {
    /** One flight type by its "type". */
    public static final com.mojang.serialization.Codec<FlightType> CODEC = net.threetag.palladium.registry.SerializerDispatch.codec(
            net.threetag.palladium.registry.PalladiumRegistries.FLIGHT_TYPE_SERIALIZERS, FlightType::getSerializer, FlightTypeSerializer::codec);

    /** How much faster than its base speed the entity flies with this type now. */
    public float getSpeedMultiplier(LivingEntity entity) {
        return net.threetag.palladium.power.ability.FlightAbility.getSpeedMultiplier(entity, this);
    }
    /** Whether the entity may start (or keep) this flight. */
    public abstract boolean canStart(LivingEntity entity);

    public abstract FlightTypeSerializer<?> getSerializer();

    /** A fresh controller for one flight. */
    public abstract FlightController<?> createController();
}
