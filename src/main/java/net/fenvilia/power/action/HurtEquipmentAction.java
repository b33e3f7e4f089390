/*
 * Applies a fixed durability cost to each listed equipment slot of the context's living entity, on
 * the server only. Stacks that cannot take damage are skipped, and breaking follows
 * ItemStack.hurtAndBreak for that entity and slot.
 */
package net.fenvilia.power.action;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.fenvilia.power.FenviliaAbilities;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.action.Action;
import net.threetag.palladium.logic.action.ActionSerializer;
import net.threetag.palladium.logic.context.DataContext;

/** Deliberately damages matching equipped items through vanilla durability rules. */
public final class HurtEquipmentAction extends Action {
	/**
	 * slots is required and amount runs from 1 to 1000000.
	 */
	public static final MapCodec<HurtEquipmentAction> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
			EquipmentSlot.CODEC.listOf().fieldOf("slots").forGetter(a -> a.slots),
			Codec.intRange(1, 1_000_000).fieldOf("amount").forGetter(a -> a.amount)
	).apply(i, HurtEquipmentAction::new));
	private final List<EquipmentSlot> slots; private final int amount;
	/**
	 * Keeps an unmodifiable copy of the slot list.
	 */
	public HurtEquipmentAction(List<EquipmentSlot> s, int n) { slots = List.copyOf(s); amount = n; }
	@Override public boolean execute(DataContext c) {
		// Returns false without a living entity or on the client.
		LivingEntity e = c.getLivingEntity(); if (e == null || e.level().isClientSide()) return false;
		// A slot listed twice is damaged twice; for example, [head, head] with amount 3 calls
		// hurtAndBreak twice with 3.
		for (EquipmentSlot slot : slots) { ItemStack stack = e.getItemBySlot(slot); if (stack.isDamageableItem()) stack.hurtAndBreak(amount, e, slot); }
		// Returns true even when no listed slot held a damageable item.
		return true;
	}
	@Override public ActionSerializer<?> getSerializer() { return FenviliaAbilities.HURT_EQUIPMENT.get(); }
	public static final class Serializer extends ActionSerializer<HurtEquipmentAction> {
		@Override public MapCodec<HurtEquipmentAction> codec() { return CODEC; }
		@Override public void addDocumentation(CodecDocumentationBuilder<Action, HurtEquipmentAction> b, HolderLookup.Provider p) {
			b.setDescription("Damages equipped items through native hurtAndBreak. The caller controls hit filtering, requirements and frequency; no passive listener or item copy.");
			b.add("slots", SettingType.simple("List of equipment slots"), "Equipment to damage.");
			b.add("amount", SettingType.simple("Integer"), "Durability cost per matching equipped item.");
		}
	}
}
