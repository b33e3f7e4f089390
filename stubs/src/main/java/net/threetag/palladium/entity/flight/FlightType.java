// Stand-in for Palladium's FlightType: only the members Fenvilia uses.
package net.threetag.palladium.entity.flight;

import net.minecraft.world.entity.LivingEntity;

/** A kind of flight: when it may start and the controller that moves the entity while flying. */
public abstract class FlightType {
    /** Whether the entity may start (or keep) this flight. */
    public abstract boolean canStart(LivingEntity entity);

    public abstract FlightTypeSerializer<?> getSerializer();

    /** A fresh controller for one flight. */
    public abstract FlightController<?> createController();
}
