// Stand-in for Palladium's PalladiumQueries: only the members Fenvilia uses.
package net.threetag.palladium.logic.molang;

public class PalladiumQueries {
    private final EntityContext context;

    /** Queries about the context's entity. */
    public PalladiumQueries(EntityContext context) {
        this.context = context;
    }

    private net.threetag.palladium.entity.flight.EntityFlightHandler flight() {
        return context.entity() instanceof net.minecraft.world.entity.LivingEntity living
                ? net.threetag.palladium.entity.flight.EntityFlightHandler.get(living) : null;
    }

    /** The head's pitch in degrees. */
    public double head_x_rotation() {
        return context.entity().getXRot();
    }

    /** How far the flight animation has blended in, 0 to 1; 0 without a flight animation. */
    public double flight_propulsion_scale() {
        var flight = flight();
        return flight == null || flight.getAnimationHandler() == null ? 0 : 1;
    }

    /** Flight speed along the facing, in blocks per tick; 0 when not flying. */
    public double flight_speed_forward() {
        return flightSpeed(0);
    }

    /** Flight speed to the left of the facing, in blocks per tick; 0 when not flying. */
    public double flight_speed_sideways() {
        return flightSpeed(90);
    }

    private double flightSpeed(float turn) {
        var flight = flight();
        if (flight == null || !flight.isFlying()) return 0;
        double yaw = Math.toRadians(context.entity().getYRot() - turn);
        var motion = context.entity().getDeltaMovement();
        return motion.x * -Math.sin(yaw) + motion.z * Math.cos(yaw);
    }

    /** The animated turn of the body during flight; none without a flight animation. */
    public double flight_yaw_delta() {
        return 0;
    }

    /** The animated roll during flight; none without a flight animation. */
    public double flight_roll() {
        return 0;
    }

}
