/*
 * Stores which arm a weapon module is bound to, as a persistent, network-synced data component.
 * bind tags a copy of a stack with a side, and at tests that tag, reading untagged stacks as -1 so
 * they match neither arm.
 */
package net.fenvilia.power.exosuit;

import com.mojang.serialization.Codec;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.item.ItemInstance;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;

/**
 * Data component recording which arm a weapon module is installed on.
 */
public final class ArmWeaponSlots {
	/**
	 * Attached to the mod bus through register, which ArmLasers.register calls.
	 */
	private static final net.neoforged.neoforge.registries.DeferredRegister.DataComponents DATA =
			net.neoforged.neoforge.registries.DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "fenvilia");

	/** -1 none, 0 left, 1 right. */
	public static final java.util.function.Supplier<DataComponentType<Integer>> SIDE = DATA.registerComponentType("installed_arm",
			b -> b.persistent(Codec.intRange(0, 1)).networkSynchronized(ByteBufCodecs.VAR_INT));

	public static void register(IEventBus bus) { DATA.register(bus); }

	public static ItemStack bind(ItemStack stack, int side) {
		ItemStack bound = stack.copy();
		// An empty stack comes back as an untagged copy.
		if (!bound.isEmpty()) bound.set(SIDE.get(), side);
		return bound;
	}

	public static boolean at(ItemInstance stack, int side) {
		return stack.getOrDefault(SIDE.get(), -1) == side;
	}

	private ArmWeaponSlots() {}
}
