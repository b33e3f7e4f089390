/*
 * Defines a flight type that keeps the default flight movement but only starts while the suit is
 * powered, the boots fit, and no motor lockout is running, and that charges suit energy on each
 * server tick through its controller. The codec builds instances from data, and the serializer
 * exposes that codec and its documentation. register attaches the serializer and the synced
 * lockout attachment to the event bus. Each controller tick rechecks canStart, sometimes rolls for
 * a motor failure that sets the lockout and stops flight, then pays energy in 100-unit steps. For
 * tiered boots, a leftover half step is carried in the boots.
 */
package net.fenvilia.power.exosuit;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.fenvilia.power.AbilityLookup;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.entity.flight.DefaultFlightType;
import net.threetag.palladium.entity.flight.EntityFlightHandler;
import net.threetag.palladium.entity.flight.FlightController;
import net.threetag.palladium.entity.flight.FlightType;
import net.threetag.palladium.entity.flight.FlightTypeSerializer;
import net.threetag.palladium.logic.value.Value;
import net.threetag.palladium.power.ability.AbilitySerializers;
import net.threetag.palladium.registry.PalladiumRegistries;

/** Palladium's default flight that draws exosuit energy and can suffer random motor failures. */
public final class PoweredFlightType extends DefaultFlightType {
    private static final DeferredRegister<FlightTypeSerializer<?>> TYPES = DeferredRegister.create(PalladiumRegistries.FLIGHT_TYPE_SERIALIZERS, "fenvilia");
    private static final Supplier<Serializer> TYPE = TYPES.register("powered_flight", Serializer::new);
    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS = DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "fenvilia");
    /**
     * Holds the game time until which the motor stays locked out. The default 0 means no lockout,
     * and syncing it lets clients evaluate the same canStart check.
     */
    private static final Supplier<AttachmentType<Long>> FAILED_UNTIL = ATTACHMENTS.register("exosuit_motor_failure_until", () -> AttachmentType.builder(() -> 0L).sync(ByteBufCodecs.VAR_LONG).build());

    /**
     * Both deferred registers must be attached to the bus before TYPE or FAILED_UNTIL are resolved
     * by getSerializer, canStart or the controller.
     */
    public static void register(IEventBus bus) {
        TYPES.register(bus);
        ATTACHMENTS.register(bus);
    }

    /**
     * The ranges reject out-of-bounds data at decode time. The omitted optional fields fall back
     * to a 200-tick interval, zero failure chance, a 60-tick lockout, and tier 0.
     */
    public static final MapCodec<PoweredFlightType> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Value.NUMBER_CODEC.fieldOf("speed").forGetter(v -> v.speedValue),
            Value.NUMBER_CODEC.fieldOf("sprint_speed").forGetter(v -> v.sprintValue),
            Codec.intRange(0, 1_000_000).fieldOf("flight_cost").forGetter(v -> v.flightCost),
            Codec.doubleRange(0, 1_000_000).fieldOf("hover_cost").forGetter(v -> v.hoverCost),
            Codec.intRange(1, 12000).optionalFieldOf("failure_interval", 200).forGetter(v -> v.failureInterval),
            Codec.floatRange(0, 1).optionalFieldOf("failure_chance", 0F).forGetter(v -> v.failureChance),
            Codec.intRange(1, 12000).optionalFieldOf("failure_duration", 60).forGetter(v -> v.failureDuration),
            Codec.intRange(0, 8).optionalFieldOf("foot_tier", 0).forGetter(v -> v.footTier)
    ).apply(instance, PoweredFlightType::new));
    private final Value speedValue;
    private final Value sprintValue;
    private final int flightCost, failureInterval, failureDuration, footTier;
    private final double hoverCost;
    private final float failureChance;

    /**
     * Convenience overload: the integer hover cost is widened to double, and the foot tier
     * defaults to 0, the primitive jet path.
     */
    public PoweredFlightType(Value speed, Value sprint, int flight, int hover, int interval, float chance, int duration) {
        this(speed, sprint, flight, hover, interval, chance, duration, 0);
    }

    public PoweredFlightType(Value speed, Value sprint, int flight, double hover, int interval, float chance, int duration, int tier) {
        // The settings are also kept in this class's own fields because the codec getters and the
        // controller read them from here.
        super(speed, sprint, null, null, null, null, false);
        this.speedValue = speed;
        this.sprintValue = sprint;
        this.flightCost = flight;
        this.hoverCost = hover;
        this.failureInterval = interval;
        this.failureChance = chance;
        this.failureDuration = duration;
        this.footTier = tier;
    }

    public net.threetag.palladium.entity.flight.FlightTypeSerializer<?> getSerializer() { return TYPE.get(); }

    @Override
    public boolean canStart(LivingEntity entity) {
        // Boots are read once and used by whichever branch below applies.
        var boots = entity.getItemBySlot(EquipmentSlot.FEET);
        if (!super.canStart(entity) || !SuitEnergy.powered(entity)) return false;
        if (this.footTier > 0) {
            // Tiered foot modules must match the configured tier exactly.
            if (FootRepulsors.tier(boots) != this.footTier) return false;
        } else {
            // Primitive Jet Boosts: respect the motor lockout and require a valid jet module.
            if (entity.level().getGameTime() < entity.getData(FAILED_UNTIL.get())
                    || !SuitModules.jet(boots) || !ExosuitStand.valid(boots, 3)) return false;
        }
        // Any other enabled flight source that can start takes precedence over powered flight.
        for (var instance : AbilityLookup.enabledInstances(entity, AbilitySerializers.FLIGHT.get())) {
            var other = instance.getAbility().getFlightType();
            if (other != null && !(other instanceof PoweredFlightType) && other.canStart(entity)) return false;
        }
        return true;
    }

    @Override
    public FlightController<?> createController() { return new Controller(); }

    public static final class Serializer extends FlightTypeSerializer<PoweredFlightType> {
        @Override
        public MapCodec<PoweredFlightType> codec() { return CODEC; }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<FlightType, PoweredFlightType> builder, HolderLookup.Provider provider) {
            builder.setDescription("Uses Palladium's native default flight controller and animation. Pays Exosuit RF only while this exact flight source owns the active controller. Loss of full payment force-stops this flight; later RF recovery does not auto-start it. Other flight sources are untouched.");
            builder.add("speed", SettingType.simple("Number or value"), "Native hovering movement speed.");
            builder.add("sprint_speed", SettingType.simple("Number or value"), "Native propelled speed.");
            builder.add("flight_cost", SettingType.simple("Integer"), "Additional RF per propelled server tick.");
            builder.add("hover_cost", SettingType.simple("Number"), "Additional RF per hovering server tick; half RF is accumulated in the physical boots.");
            builder.addOptional("foot_tier", SettingType.simple("Integer"), "Physical Mark II foot module tier 1-8; zero keeps primitive Jet Boosts compatibility.", 0);
            builder.addOptional("failure_interval", SettingType.simple("Integer"), "Ticks between motor failure rolls, only while flying.", 200);
            builder.addOptional("failure_chance", SettingType.simple("Number"), "Probability per interval; zero disables random failures.", 0);
            builder.addOptional("failure_duration", SettingType.simple("Integer"), "Motor lockout ticks after failure; no automatic restart.", 60);
        }
    }

    /**
     * Each controller instance keeps its own payment and failure-roll timing, so that state is not
     * shared between entities that use separate controllers.
     */
    public static final class Controller extends DefaultFlightType.Controller {
        /**
         * Long.MIN_VALUE marks "not yet set": no tick has been paid, and no failure roll has been
         * scheduled.
         */
        private long paidTick = Long.MIN_VALUE, nextFailureCheck = Long.MIN_VALUE;

        @Override
        public void tick(LivingEntity entity, DefaultFlightType flight) {
            // On the client, or for non-powered flight, no payment happens, and only the inherited
            // tick at the end runs.
            if (flight instanceof PoweredFlightType powered && !entity.level().isClientSide()) {
                var handler = EntityFlightHandler.get(entity);
                // Never pay if another flight source owns the controller.
                if (handler.getFlightType() != powered) { return; }
                // Losing power, the boot module, or a running lockout ends the flight, and
                // recovery later does not restart it.
                if (!powered.canStart(entity)) { handler.forceStopFlight(); return; }

                long now = ArcReactor.now();
                // A second tick with the same now value is not charged again and only moves the
                // entity.
                if (this.paidTick == now) { super.tick(entity, flight); return; }
                // The first roll is scheduled one interval after the first paid tick, so a flight
                // never fails on its first tick.
                if (this.nextFailureCheck == Long.MIN_VALUE) { this.nextFailureCheck = now + powered.failureInterval; }
                if (now >= this.nextFailureCheck) {
                    this.nextFailureCheck = now + powered.failureInterval;
                    if (powered.failureChance > 0 && entity.getRandom().nextFloat() < powered.failureChance) {
                        // The lockout uses game time because canStart compares against game time,
                        // not the ArcReactor.now() value used for scheduling.
                        entity.setData(FAILED_UNTIL.get(), entity.level().getGameTime() + powered.failureDuration);
                        handler.forceStopFlight();
                        return;
                    }
                }

                var boots = entity.getItemBySlot(EquipmentSlot.FEET);
                // Debt is the half step (0 or 1) stored on tiered boots from the previous payment.
                // Primitive boots never carry one.
                int debt = powered.footTier > 0 ? boots.getOrDefault(FootRepulsors.HALF.get(), 0) : 0;
                double requested = powered.isPropelling(entity) ? powered.flightCost : powered.hoverCost;
                // Example: a request of 250 gives round(5.0) = 5 halves; with debt 0, the cost is
                // 2 × 100 = 200 and 1 half remains. On the next tick, 5 + 1 = 6 halves costs 300,
                // so two ticks total 500.
                int halves = (int) Math.round(requested * 2 / 100.0) + debt, cost = (halves / 2) * 100;
                RepulsorAbility.prepare(entity);
                // When payment fails, the flight stops before the boots or paidTick are updated,
                // so the old debt stays unchanged.
                if (!SuitEnergy.pay(entity, cost)) { handler.forceStopFlight(); return; }
                // The remainder is written only for tiered boots and only when it changes, which
                // avoids needless component writes.
                if (powered.footTier > 0 && debt != (halves % 2)) {
                    boots.set(FootRepulsors.HALF.get(), halves % 2);
                }
                this.paidTick = now;
            }
            // This runs after a successful server payment, and on every client tick.
            super.tick(entity, flight);
        }
    }
}
