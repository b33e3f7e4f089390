/*
 * A special crafting recipe that loads one serum into one empty injection arrow. slots finds the
 * arrow and serum positions or rejects the grid, and matches, assemble and getRemainingItems each
 * rerun it, so all three agree on the same input. The serializer carries no data: its map codec is
 * a unit and its stream codec writes nothing.
 */
package net.fenvilia.weapon;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.fenvilia.registry.FenviliaRegistries;

public final class InjectionArrowRecipe extends CustomRecipe {
	private static final DeferredRegister<RecipeSerializer<?>> TYPES = DeferredRegister.create(Registries.RECIPE_SERIALIZER, "fenvilia");
	private static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<InjectionArrowRecipe>> TYPE = TYPES.register("injection_arrow_load", () -> new RecipeSerializer<>(
		MapCodec.unit(InjectionArrowRecipe::new), StreamCodec.of((b, r) -> {}, b -> new InjectionArrowRecipe())));
	public static void register(IEventBus bus) { TYPES.register(bus); }

	/**
	 * Returns {arrowSlot, serumSlot}, or null for a second empty arrow, a second serum, an item
	 * that maps to no serum, a serum whose handler is "none" or "extract_blood", or a grid missing
	 * either part. Example: arrow in slot 0 and serum in slot 4 give {0, 4}.
	 */
	private static int[] slots(CraftingInput input) {
		int arrow = -1; int serum = -1;
		for (int i = 0; i < input.size(); i++) {
			var stack = input.getItem(i);
			if (stack.isEmpty()) continue;
			// An arrow that already carries a serum does not count as an arrow here; it falls to
			// the serum lookup like any other item.
			if (stack.is(SpecialArrows.INJECTION.get()) && !stack.has(SpecialArrows.SERUM)) {
				if (arrow >= 0) return null;
				arrow = i;
			} else {
				var dose = FenviliaRegistries.serumByItem(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()).orElse(null);
				if (serum >= 0 || dose == null || dose.behavior().handler().equals("none") || dose.behavior().handler().equals("extract_blood")) return null;
				serum = i;
			}
		}
		return arrow < 0 || serum < 0 ? null : new int[]{arrow, serum};
	}
	@Override public boolean matches(CraftingInput input, Level level) { return slots(input) != null; }
	@Override public ItemStack assemble(CraftingInput input) {
		var slots = slots(input);
		if (slots == null) return ItemStack.EMPTY;
		// The result keeps the arrow's other components and takes a single-item copy of the serum
		// as its SERUM template, with the serum's name as its only lore line.
		var result = input.getItem(slots[0]).copyWithCount(1);
		var dose = input.getItem(slots[1]).copyWithCount(1);
		result.set(SpecialArrows.SERUM, ItemStackTemplate.fromNonEmptyStack(dose));
		// orElseThrow holds because slots already resolved this item to a serum.
		result.set(DataComponents.LORE, new ItemLore(List.of(Component.literal(FenviliaRegistries.serumByItem(BuiltInRegistries.ITEM.getKey(dose.getItem()).toString()).orElseThrow().name()))));
		return result;
	}
	/**
	 * Every slot but the serum's returns empty; the serum slot returns the serum's replacement
	 * item when one is named.
	 */
	@Override public NonNullList<ItemStack> getRemainingItems(CraftingInput input) {
		var result = NonNullList.withSize(input.size(), ItemStack.EMPTY);
		var slots = slots(input);
		if (slots == null) return result;
		var serum = FenviliaRegistries.serumByItem(BuiltInRegistries.ITEM.getKey(input.getItem(slots[1]).getItem()).toString()).orElseThrow();
		if (serum.replacementItem() != null) result.set(slots[1], new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(serum.replacementItem()))));
		return result;
	}
	@Override public RecipeSerializer<InjectionArrowRecipe> getSerializer() { return TYPE.get(); }
}
