/*
 * Runs a held black-hole field for a server player while the same power's space_technique_use
 * ability stays enabled, charging stamina by tier. Each instance maps by identity to one
 * BlackHoleField and to the highest cost already paid. On the first tick, tick creates the field
 * at the aimed point and resets the tier. On each tick it charges only the unpaid part of the
 * current tier's cost and ticks the field. lastTick, the per-tick sweep and the server-stopping
 * hook each close a field and drop its paid cost together, keeping the two maps in step. The
 * sweeps run only after register adds their listeners.
 */
package net.fenvilia.power.ability.utility;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.StaminaAccounting;
import net.fenvilia.power.ability.combat.Targeting;
import net.fenvilia.power.spacetime.BlackHoleField;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class BlackHoleAbility extends Ability {
	public static final MapCodec<BlackHoleAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(propertiesCodec(), stateCodec(), energyBarUsagesCodec()).apply(i, BlackHoleAbility::new));

	public static void register() {
		// After every server tick, this keeps a field only if the field is valid, its owner is
		// alive and not removed, its instance is enabled, and the owner lacks the genetic
		// destabilizer effect. Fields owned on another server are left untouched.
		NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> fields.entrySet().removeIf(entry -> {
			LivingEntity user = entry.getValue().owner();
			if (user.level().getServer() != event.getServer()) return false;
			if (entry.getValue().valid() && user.isAlive() && !user.isRemoved() && entry.getKey().isEnabled() && !user.hasEffect(net.fenvilia.power.SerumEffects.GENETIC_DESTABILIZER)) return false;
			entry.getValue().close(); paidCosts.remove(entry.getKey()); return true;
		}));
		// Closes every field of the stopping server, so none outlives its world.
		NeoForge.EVENT_BUS.addListener((ServerStoppingEvent event) -> fields.entrySet().removeIf(entry -> {
			if (entry.getValue().owner().level().getServer() != event.getServer()) return false;
			entry.getValue().close(); paidCosts.remove(entry.getKey()); return true;
		}));
	}

	public BlackHoleAbility(AbilityProperties properties, AbilityStateManager state, List<EnergyBarUsage> usages) { super(properties, state, usages); }
	@Override public AbilitySerializer<?> getSerializer() { return FenviliaAbilities.BLACK_HOLE.get(); }

	@Override
	public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
		if (!enabled || !(entity instanceof ServerPlayer user)) return true;
		// The field lasts only while this sibling ability is held. Releasing it, or lacking it,
		// tears the field down as if the ability had ended.
		AbilityInstance<?> input = instance.getPowerInstance().getAbilities().get("space_technique_use");
		if (input == null || !input.isEnabled()) { lastTick(entity, instance); return true; }
		// No field yet means a fresh activation, so the tier restarts at 0 and the first tick
		// charges COST[0] in full.
		if (!fields.containsKey(instance)) PlayerAttachments.set(user, "fenvilia:space_time_manipulation/black_hole_tier", 0);
		// The clamp keeps the index into BlackHoleField.COST between 0 and 5.
		int tier = Math.clamp((int) PlayerAttachments.get(user, "fenvilia:space_time_manipulation/black_hole_tier"), 0, 5);
		int paid = paidCosts.getOrDefault(instance, 0);
		int due = Math.max(0, BlackHoleField.COST[tier] - paid);
		// Negative stamina ends the field before any charge. The check comes before spending, so
		// one charge can still push stamina below zero.
		if ((int) PlayerAttachments.get(user, "fenvilia:stamina") < 0) { lastTick(entity, instance); return true; }
		if (due > 0) StaminaAccounting.spend(user, due, "fenvilia:space_time_manipulation/progression");
		// Stores the largest cost ever paid. Example: after paying for tier 3, dropping to tier 1
		// and returning to 3 charges nothing, and moving up to 4 charges only COST[4] - COST[3].
		paidCosts.put(instance, Math.max(paid, BlackHoleField.COST[tier]));
		// The field's position is fixed by a 50-block hit trace on its first tick only. Later
		// ticks just pass the current tier.
		fields.computeIfAbsent(instance, ignored -> new BlackHoleField(user, Targeting.hit(user, 50).getLocation())).tick(tier);
		return true;
	}
	@Override public void lastTick(LivingEntity entity, AbilityInstance<?> instance) { BlackHoleField field = fields.remove(instance); if (field != null) field.close(); paidCosts.remove(instance); }

	/**
	 * Identity maps compare instances by reference, so two instances that compare equal still get
	 * separate fields and costs.
	 */
	private static final java.util.Map<AbilityInstance<?>, BlackHoleField> fields = new java.util.IdentityHashMap<>();
	private static final java.util.Map<AbilityInstance<?>, Integer> paidCosts = new java.util.IdentityHashMap<>();

	public static final class Serializer extends FenviliaAbilitySerializer<BlackHoleAbility> {
		@Override public MapCodec<BlackHoleAbility> codec() { return CODEC; }
		@Override public void addDocumentation(net.threetag.palladium.documentation.CodecDocumentationBuilder<Ability, BlackHoleAbility> b, net.minecraft.core.HolderLookup.Provider p) {
			b.setDescription("Held fixed singularity. Scroll tier controls pull radius, hardness and damage. Stamina is paid once per activation, with only the difference charged when exceeding the largest previously paid size; shrinking never refunds. Normal armor/reduction applies; Space-Time users are immune. Terrain acquisition is incrementally budgeted; real escrow contents are consumed once.");
		}
	}
}
