// Stand-in for Palladium's DefaultFlightType: only the members Fenvilia uses.
package net.threetag.palladium.entity.flight;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.logic.value.Value;

/**
 * Plain flight ("palladium:default"): the entity hovers, and while propelling (sprinting) flies
 * along its look direction at the sprint speed, else at the normal speed.
 */
public class DefaultFlightType extends FlightType {
    private final Value speed;
    private final Value sprintSpeed;
    private final boolean hoverOnly;

    /** The four optional visual settings (animation, trail, sound, particles) are not used here. */
    protected DefaultFlightType(Value speed, Value sprintSpeed, Object animation, Object trail, Object sound,
            Object particles, boolean hoverOnly) {
        this.speed = speed;
        this.sprintSpeed = sprintSpeed;
        this.hoverOnly = hoverOnly;
    }

    /** Default flight needs only a speed: an entity whose speed comes to nothing doesn't fly. */
    @Override
    public boolean canStart(LivingEntity entity) {
        return speed == null || speed.get(DataContext.forEntity(entity)) instanceof Number number && number.doubleValue() > 0;
    }

    /** Whether the entity is pushing forward (sprinting) rather than hovering. */
    public boolean isPropelling(LivingEntity entity) {
        return !hoverOnly && entity.isSprinting();
    }

    /** The speed for the entity now, in blocks per tick, times the flight speed multiplier. */
    public double getSpeed(LivingEntity entity) {
        Value value = isPropelling(entity) && sprintSpeed != null ? sprintSpeed : speed;
        return value != null && value.get(DataContext.forEntity(entity)) instanceof Number number ? number.doubleValue() * getSpeedMultiplier(entity) : 0;
    }

    @Override
    public FlightTypeSerializer<?> getSerializer() {
        return Serializer.INSTANCE;
    }

    @Override
    public FlightController<?> createController() {
        return new Controller();
    }

    /** Reads "palladium:default": its "speed" and optional "sprint_speed". */
    public static final class Serializer extends FlightTypeSerializer<DefaultFlightType> {
        static final Serializer INSTANCE = new Serializer();
        private static final com.mojang.serialization.MapCodec<DefaultFlightType> CODEC =
                com.mojang.serialization.codecs.RecordCodecBuilder.mapCodec(i -> i.group(
                        Value.NUMBER_CODEC.fieldOf("speed").forGetter(t -> t.speed),
                        Value.NUMBER_CODEC.optionalFieldOf("sprint_speed").forGetter(t -> java.util.Optional.ofNullable(t.sprintSpeed))
                ).apply(i, (speed, sprint) -> new DefaultFlightType(speed, sprint.orElse(null), null, null, null, null, false)));

        static {
            net.threetag.palladium.registry.PalladiumRegistries.FLIGHT_TYPE_SERIALIZERS.register(
                    net.minecraft.resources.Identifier.fromNamespaceAndPath("palladium", "default"), INSTANCE);
        }

        @Override
        public com.mojang.serialization.MapCodec<DefaultFlightType> codec() {
            return CODEC;
        }
    }

    /** Hovers the entity, moving it along its look direction while it propels. */
    public static class Controller extends FlightController<DefaultFlightType> {
        @Override
        public void tick(LivingEntity entity, DefaultFlightType type) {
            entity.resetFallDistance();
            if (type.isPropelling(entity)) {
                entity.setDeltaMovement(entity.getLookAngle().scale(type.getSpeed(entity)));
            } else {
                Vec3 motion = entity.getDeltaMovement();
                entity.setDeltaMovement(new Vec3(motion.x, 0, motion.z));
            }
        }
    }
}
