/*
 * Checks thirteen special-power slots read through PlayerAttachments. Every slot holding the from
 * ID is passed to GeneticPowers.replaceSpecialPower with the to ID. Returns true only if at least
 * one slot was replaced.
 */
package net.fenvilia.power.action;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.GeneticPowers;
import net.fenvilia.power.FenviliaAbilities;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.action.Action;
import net.threetag.palladium.logic.action.ActionSerializer;
import net.threetag.palladium.logic.context.DataContext;

/** Replaces matching special-power values in the entity's owned slots. */
public final class EvolveSpecialPowerAction extends Action {
	/**
	 * Both IDs must be at least 1.
	 */
	public static final MapCodec<EvolveSpecialPowerAction> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
			Codec.intRange(1, Integer.MAX_VALUE).fieldOf("from").forGetter(a -> a.from),
			Codec.intRange(1, Integer.MAX_VALUE).fieldOf("to").forGetter(a -> a.to)
	).apply(i, EvolveSpecialPowerAction::new));

	private final int from, to;
	public EvolveSpecialPowerAction(int from, int to) { this.from = from; this.to = to; }

	@Override public boolean execute(DataContext context) {
		// Changes happen only on the server; client calls return false.
		if (!(context.getEntity() instanceof LivingEntity entity) || entity.level().isClientSide()) return false;
		boolean changed = false;
		for (int slot = 1; slot <= 13; slot++) {
			// Slot 1 uses the bare key and later slots append their number, so slot 2 reads
			// "fenvilia:px/special_power2" and slot 13 reads "fenvilia:px/special_power13".
			String key = "fenvilia:px/special_power" + (slot == 1 ? "" : slot);
			// The attachment value is cast to Integer and unboxed for a numeric comparison. The
			// loop does not stop after a match, so the same ID held in several slots is replaced
			// in all of them.
			if ((Integer) PlayerAttachments.get(entity, key) == from) {
				GeneticPowers.replaceSpecialPower(entity, slot, to);
				changed = true;
			}
		}
		// Stays false when no slot held from, so callers can tell a no-op apart.
		return changed;
	}

	@Override public ActionSerializer<?> getSerializer() { return FenviliaAbilities.EVOLVE_SPECIAL_POWER.get(); }

	public static final class Serializer extends ActionSerializer<EvolveSpecialPowerAction> {
		@Override public MapCodec<EvolveSpecialPowerAction> codec() { return CODEC; }
		@Override public void addDocumentation(CodecDocumentationBuilder<Action, EvolveSpecialPowerAction> b,
		                                       HolderLookup.Provider p) {
			b.setDescription("Replaces matching special-power registry IDs in owned slots, updating active powers, tags and inheritable genes. Other slots are preserved.");
			b.add("from", SettingType.intRange(1, Integer.MAX_VALUE), "Current special-power registry ID.");
			b.add("to", SettingType.intRange(1, Integer.MAX_VALUE), "Replacement special-power registry ID.");
		}
	}
}
