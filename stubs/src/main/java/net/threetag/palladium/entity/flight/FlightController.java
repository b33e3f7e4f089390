// Stand-in for Palladium's FlightController: only the members Fenvilia uses.
package net.threetag.palladium.entity.flight;

import net.minecraft.world.entity.LivingEntity;

/** Moves an entity during one flight of type {@code T}. */
public abstract class FlightController<T extends FlightType> {
    /** Called every tick while the flight lasts. */
    public void tick(LivingEntity entity, T type) {
    }

    /** Called once when the flight ends. */
    public void stop(LivingEntity entity, T type) {
    }
}
