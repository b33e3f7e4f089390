/*
 * Lets an entity fly by electrical power. Flight is allowed only while the electrical_flight
 * ability of ElectricalEnergy.POWER is unlocked, and the advanced flag must match whether
 * advanced_lightning is unlocked. The Controller reruns canStart on every server tick. It then
 * charges RF and stamina at most once per game tick before handing movement to the default
 * controller. It force-stops flight when the check or a payment fails, or when the entity changes
 * level. The codec and serializer read speed, optional sprint_speed and advanced from data, and
 * register must be given the mod event bus so the serializer exists.
 */
package net.fenvilia.power.electrokinesis;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.SerumEffects;
import net.fenvilia.power.StaminaAccounting;
import net.fenvilia.power.StasisControl;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.entity.flight.DefaultFlightType;
import net.threetag.palladium.entity.flight.EntityFlightHandler;
import net.threetag.palladium.entity.flight.FlightController;
import net.threetag.palladium.entity.flight.FlightType;
import net.threetag.palladium.entity.flight.FlightTypeSerializer;
import net.threetag.palladium.logic.value.Value;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.PowerUtil;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.registry.PalladiumRegistries;

public final class ElectricalFlightType extends DefaultFlightType {
	public static final int RF_PER_TICK = 20000; // RF spent per flying server tick
	public static final int STAMINA = 6, INTERVAL = 10; // stamina upkeep amount and interval
	public static final double VISUAL_LENGTH = 5.0;

	private static final DeferredRegister<FlightTypeSerializer<?>> TYPES = DeferredRegister.create(
			PalladiumRegistries.FLIGHT_TYPE_SERIALIZERS, "fenvilia");
	private static final Supplier<Serializer> TYPE = TYPES.register("electrical_flight", Serializer::new);
	/**
	 * A missing sprint_speed becomes a null sprintValue, and the getter wraps null back into an
	 * empty Optional, so the field is omitted again on encoding; advanced defaults to false.
	 */
	public static final MapCodec<ElectricalFlightType> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
			Value.NUMBER_CODEC.fieldOf("speed").forGetter(t -> t.speedValue),
			Value.NUMBER_CODEC.optionalFieldOf("sprint_speed").forGetter(t -> Optional.ofNullable(t.sprintValue)),
			Codec.BOOL.optionalFieldOf("advanced", false).forGetter(t -> t.advanced))
			.apply(i, (speed, sprint, advanced) -> new ElectricalFlightType(speed, sprint.orElse(null), advanced)));

	public static void register(IEventBus bus) { TYPES.register(bus); }

	private final Value speedValue, sprintValue; private final boolean advanced;
	public ElectricalFlightType(Value speed, Value sprint, boolean advanced) {
		super(speed, sprint, null, null, null, null, false);
		this.speedValue = speed; this.sprintValue = sprint; this.advanced = advanced;
	}

	/**
	 * True only when the entity has the electrokinesis power and its advanced_lightning ability
	 * exists and is unlocked; a missing power or ability gives false.
	 */
	public static boolean advanced(LivingEntity entity) {
		PowerInstance power = PowerUtil.getPowerHandler(entity).getPowerInstance(ElectricalEnergy.POWER);
		AbilityInstance<?> ability = power == null ? null : AbilityLookup.get(power, "advanced_lightning");
		return ability != null && ability.isUnlocked();
	}

	/**
	 * Because of the check advanced != advanced(entity), an advanced type starts only once
	 * Advanced Lightning is unlocked, and a basic type starts only while it is not, so at most one
	 * variant applies to an entity at a time.
	 */
	@Override public boolean canStart(LivingEntity entity) {
		PowerInstance power = PowerUtil.getPowerHandler(entity).getPowerInstance(ElectricalEnergy.POWER);
		AbilityInstance<?> ability = power == null ? null : AbilityLookup.get(power, "electrical_flight");
		// no flight while inside electrical traversal
		if (ElectricalTraversal.inside(entity) || ability == null || !ability.isUnlocked() || !entity.isAlive() || advanced != advanced(entity)
				|| entity.hasEffect(SerumEffects.GENETIC_DESTABILIZER) || StasisControl.abilityInputBlocked(entity)) return false;
		if (entity.level().isClientSide()) return true; // energy and stamina are only checked on the server
		// Pure energy lowers the stored-energy requirement from a full tick's 20000 RF to 1 RF;
		// for example, 19999 RF without pure energy refuses. Players also need a non-negative
		// stamina attachment, and other entities skip that check.
		return ElectricalEnergy.stored(entity) >= (PureEnergy.active(entity) ? 1 : RF_PER_TICK)
				&& (!(entity instanceof Player) || ((Integer) PlayerAttachments.get(entity, "fenvilia:stamina")) >= 0);
	}
	public FlightTypeSerializer<?> getSerializer() { return TYPE.get(); }
	public FlightController<?> createController() { return new Controller(); }

	/**
	 * Matches either variant, advanced or basic.
	 */
	public static boolean active(LivingEntity entity) {
		return EntityFlightHandler.get(entity).getFlightType() instanceof ElectricalFlightType;
	}

	/** Pays once each server tick before movement. Insufficient charge stops the current flight cleanly. */
	public static final class Controller extends DefaultFlightType.Controller {
		/**
		 * Game time of the last payment. Long.MIN_VALUE makes the first server tick always pay.
		 * level records where paying began, so that moving to another level ends the flight.
		 */
		private long paid = Long.MIN_VALUE;
		private Level level;

		@Override public void tick(LivingEntity entity, DefaultFlightType type) {
			// Acts only when this exact type instance (reference comparison) is the entity's
			// current flight type.
			if (!(type instanceof ElectricalFlightType flight) || EntityFlightHandler.get(entity).getFlightType() != flight) return;
			if (!entity.level().isClientSide()) {
				if (level != null && level != entity.level() || !flight.canStart(entity)) {
					EntityFlightHandler.get(entity).forceStopFlight();
					return;
				}
				level = entity.level();
				long now = level.getGameTime();
				// Guards against a second tick call within the same game time, which would
				// otherwise charge twice.
				if (paid != now) {
					// Pure energy ends any running stamina sustain for this controller and charges
					// nothing.
					if (PureEnergy.active(entity)) { StaminaAccounting.endSustain(this); paid = now; }
					else if (!StaminaAccounting.sustain(entity, this, STAMINA, INTERVAL, "fenvilia:electrokinesis/progression")
							|| !ElectricalEnergy.spend(entity, RF_PER_TICK)) {
						EntityFlightHandler.get(entity).forceStopFlight();
						return;
					}
					paid = now;
				}
			}
			// On the client no checks or payments run, so movement always proceeds.
			super.tick(entity, type);
		}

		@Override public void stop(LivingEntity entity, DefaultFlightType type) {
			// Ends the stamina sustain keyed by this controller, so upkeep does not continue after
			// flight stops.
			StaminaAccounting.endSustain(this);
			super.stop(entity, type);
		}
	}

	public static final class Serializer extends FlightTypeSerializer<ElectricalFlightType> {
		public MapCodec<ElectricalFlightType> codec() { return CODEC; }
		public void addDocumentation(CodecDocumentationBuilder<FlightType, ElectricalFlightType> b, HolderLookup.Provider p) {
			b.setDescription("Native electrical levitation/flight, with one RF/stamina payment per active server tick and Advanced Lightning gating.");
			b.add("speed", SettingType.simple("Number or value"), "Native flight speed.");
			b.addOptional("advanced", SettingType.simple("Boolean"), "Requires Advanced Lightning instead of basic levitation.", false);
		}
	}
}
