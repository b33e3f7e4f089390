// Stand-in for Palladium's EntityFlightHandler: only the members Fenvilia uses.
package net.threetag.palladium.entity.flight;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.ability.AbilityUtil;
import net.threetag.palladium.power.ability.FlightAbility;

/** The flight state of one living entity: the active flight type and its controller. */
public class EntityFlightHandler {
    /**
     * Starts a flight with the first flight type that the entity's enabled flight abilities grant
     * and that may start now; returns whether a flight started. An entity already flying keeps
     * its flight.
     */
    public boolean startFlight() {
        if (isFlying()) return false;
        for (FlightType type : grantedTypes()) {
            if (!type.canStart(entity)) continue;
            flightType = type;
            controller = type.createController();
            return true;
        }
        return false;
    }

    /** The flight types of the entity's enabled flight abilities. */
    private List<FlightType> grantedTypes() {
        List<FlightType> types = new ArrayList<>();
        for (var instance : AbilityUtil.getInstances(entity)) {
            if (instance.isEnabled() && instance.getAbility() instanceof FlightAbility flight
                    && flight.getFlightType() != null) types.add(flight.getFlightType());
        }
        return types;
    }

    /**
     * Palladium's part of each living entity's tick: a player's double tap of the jump key (a
     * second press within 7 ticks, as the game's creative flight takes it) starts a flight, or
     * ends the one it has; a flight lasts while an enabled flight ability grants its type, and its
     * controller moves the entity.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void tick() {
        if (entity instanceof ServerPlayer player) {
            boolean jump = player.getLastClientInput().jump();
            if (jump && !jumpHeld) {
                if (entity.tickCount - lastJumpPress <= 7) {
                    if (!isFlying()) startFlight();
                    else forceStopFlight();
                    lastJumpPress = Integer.MIN_VALUE / 2;
                } else lastJumpPress = entity.tickCount;
            }
            jumpHeld = jump;
        }
        if (flightType == null) return;
        if (!grantedTypes().contains(flightType)) {
            forceStopFlight();
            return;
        }
        ((FlightController) controller).tick(entity, flightType);
    }

    /** Whether the jump key was down at the last tick, and the tick it last went down. */
    private boolean jumpHeld;
    private int lastJumpPress = Integer.MIN_VALUE / 2;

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
