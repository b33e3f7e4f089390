/*
 * Adapts entities to ResourceLedger endpoints, so item-moving code can treat a player's inventory,
 * a dropped item and a mob's equipment alike as one Container. Players expose their own inventory.
 * Dropped items and other living entities are wrapped in a View whose slot reads and writes are
 * forwarded to the entity through lambdas. Also empties non-player equipment.
 */
package net.fenvilia.power.spacetime;

import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.IntFunction;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

final class TemporalInventory {
	/**
	 * Returns null for entities that are neither players, dropped items nor living entities; the
	 * accessibility check is passed through unchanged.
	 */
	static ResourceLedger.Endpoint entity(Entity entity, BooleanSupplier accessible) {
		if (entity instanceof ServerPlayer owner) return new ResourceLedger.Endpoint(owner.getInventory(), accessible);
		if (entity instanceof ItemEntity item) return new ResourceLedger.Endpoint(
			new View(1, slot -> item.getItem(), (slot, stack) -> item.setItem(stack)), accessible);
		if (entity instanceof LivingEntity living) {
			// Slot numbers are positions in EquipmentSlot.values(), so each container slot maps to
			// one equipment slot.
			EquipmentSlot[] slots = EquipmentSlot.values();
			return new ResourceLedger.Endpoint(new View(slots.length, slot -> living.getItemBySlot(slots[slot]),
				(slot, stack) -> living.setItemSlot(slots[slot], stack)), accessible);
		}
		return null;
	}

	/**
	 * Holds no items of its own; every read and write goes straight to the entity.
	 */
	static final class View implements Container {
		private final int size;
		private final IntFunction<ItemStack> get;
		private final BiConsumer<Integer, ItemStack> set;

		View(int size, IntFunction<ItemStack> get, BiConsumer<Integer, ItemStack> set) {
			this.size = size;
			this.get = get;
			this.set = set;
		}

		@Override public int getContainerSize() { return size; }
		@Override public ItemStack getItem(int slot) { return get.apply(slot); }
		@Override public void setItem(int slot, ItemStack stack) { set.accept(slot, stack); }
		@Override public boolean isEmpty() {
			for (int i = 0; i < size; i++) if (!getItem(i).isEmpty()) return false;
			return true;
		}
		@Override
		public ItemStack removeItem(int slot, int count) {
			ItemStack stack = getItem(slot);
			// split cuts up to count items off the stack; writing the shortened stack back lets
			// the entity's setter see the change.
			ItemStack result = stack.split(count);
			setItem(slot, stack);
			return result;
		}
		@Override public ItemStack removeItemNoUpdate(int slot) {
			ItemStack stack = getItem(slot);
			// The stack is returned as it was before the slot is emptied.
			setItem(slot, ItemStack.EMPTY);
			return stack;
		}
		@Override public void setChanged() {}
		@Override public boolean stillValid(Player player) { return true; }
		@Override public void clearContent() { for (int i = 0; i < size; i++) setItem(i, ItemStack.EMPTY); }
	}

	static void clearEquipment(LivingEntity entity) {
		// Players are left as they are; only other living entities lose their gear.
		if (entity instanceof Player) return;
		for (EquipmentSlot slot : EquipmentSlot.values()) entity.setItemSlot(slot, ItemStack.EMPTY);
	}

	private TemporalInventory() {}
}
