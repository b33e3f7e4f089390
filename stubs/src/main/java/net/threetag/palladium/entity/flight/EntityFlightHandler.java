// Stand-in for Palladium's EntityFlightHandler: only the members Fenvilia uses.
package net.threetag.palladium.entity.flight;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;

/** The flight state of one living entity: the active flight type and its controller. */
public class EntityFlightHandler {
    /**
     * Starts a flight with a flight type the entity's abilities grant; returns whether a flight
     * started. The stand-in keeps no flight abilities, so there is no type to start with and an
     * entity already flying keeps its flight.
     */
    public boolean startFlight() {
        return false;
    }
    private static final Map<LivingEntity, EntityFlightHandler> HANDLERS = new WeakHashMap<>();

    private final LivingEntity entity;
    private FlightType flightType;
    private FlightController<?> controller;

    private EntityFlightHandler(LivingEntity entity) {
        this.entity = entity;
    }

    /** The handler of an entity, made on first use. */
    public static EntityFlightHandler get(LivingEntity entity) {
        synchronized (HANDLERS) {
            return HANDLERS.computeIfAbsent(entity, EntityFlightHandler::new);
        }
    }

    /** The active flight type, or null when not flying. */
    public FlightType getFlightType() {
        return flightType;
    }

    public boolean isFlying() {
        return flightType != null;
    }

    /** The flight animation; animations are client-side, so there is none here. */
    public Object getAnimationHandler() {
        return null;
    }

    /** Ends the current flight, letting its controller clean up. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void forceStopFlight() {
        FlightType type = flightType;
        FlightController controller = this.controller;
        flightType = null;
        this.controller = null;
        if (controller != null) controller.stop(entity, type);
    }
}
