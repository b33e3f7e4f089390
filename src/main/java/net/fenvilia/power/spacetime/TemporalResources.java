/*
 * Plans item moves between containers on copies, then applies them all at once, and only if no
 * container changed in the meantime. A Batch snapshots each accessible endpoint into a Storage
 * holding a before copy and a working after copy, with per-slot reservations. restore rebuilds
 * demanded slot layouts: it displaces wrong items, reserves items already in place, fills
 * shortfalls from any stored slot, reloads crossbow charges, and puts displaced items into empty
 * slots. take moves costs into an escrow container. commit checks every live container against its
 * before copy and writes only the slots that changed; a Batch can commit at most once.
 */
package net.fenvilia.power.spacetime;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ChargedProjectiles;

final class TemporalResources {
	/**
	 * The endpoint to restore and the slot layout it should end up with.
	 */
	record Demand(ResourceLedger.Endpoint endpoint, ResourceLedger.Snapshot snapshot) {}

	/**
	 * With durability set, two damageable stacks of the same item also match when they differ only
	 * in damage and charged projectiles.
	 */
	private static boolean matches(ItemStack left, ItemStack right, boolean durability) {
		if (ItemStack.isSameItemSameComponents(left, right)) return true;
		if (!durability || !left.isDamageableItem() || !right.isDamageableItem() || !left.is(right.getItem())) return false;
		// Copies are stripped so the caller's stacks keep their components.
		ItemStack copyLeft = left.copy();
		ItemStack copyRight = right.copy();
		copyLeft.remove(DataComponents.DAMAGE);
		copyRight.remove(DataComponents.DAMAGE);
		copyLeft.remove(DataComponents.CHARGED_PROJECTILES);
		copyRight.remove(DataComponents.CHARGED_PROJECTILES);
		return ItemStack.isSameItemSameComponents(copyLeft, copyRight);
	}

	private static final class Storage {
		final ResourceLedger.Endpoint endpoint;
		final List<ItemStack> before;
		final List<ItemStack> after;
		/**
		 * Items in each after slot already promised to a demand; drawing code subtracts these
		 * before taking from the slot.
		 */
		final int[] reserved;

		Storage(ResourceLedger.Endpoint endpoint) {
			this.endpoint = endpoint;
			before = new ArrayList<>();
			for (int i = 0; i < endpoint.container().getContainerSize(); i++)
				before.add(endpoint.container().getItem(i).copy());
			after = before.stream().map(ItemStack::copy).collect(Collectors.toCollection(ArrayList::new));
			reserved = new int[after.size()];
		}
	}

	static final class Batch {
		/**
		 * Keyed by container identity, so endpoints sharing a container share one Storage; ordered
		 * keeps insertion order, which decides where items are drawn from first.
		 */
		final Map<Container, Storage> stores = new IdentityHashMap<>();
		final List<Storage> ordered = new ArrayList<>();
		boolean used;
		SimpleContainer overflow;

		Storage add(ResourceLedger.Endpoint endpoint) {
			// An inaccessible endpoint adds nothing and yields null, which every caller skips.
			if (!endpoint.accessible().getAsBoolean()) return null;
			return stores.computeIfAbsent(endpoint.container(), container -> {
				Storage storage = new Storage(endpoint);
				ordered.add(storage);
				return storage;
			});
		}

		/**
		 * Donors are stored before any demand endpoint, so they are drawn from first.
		 */
		Batch(List<ResourceLedger.Endpoint> donors) { for (ResourceLedger.Endpoint donor : donors) add(donor); }

		void restore(List<Demand> demands) {
			List<ItemStack> displaced = new ArrayList<>();
			// First pass: each slot holding an item other than the one wanted is emptied and its
			// stack set aside.
			for (Demand demand : demands) {
				Storage storage = add(demand.endpoint);
				if (storage == null) continue;
				List<ItemStack> wanted = demand.snapshot.contents();
				// A snapshot whose size differs from the live container is ignored in every pass.
				if (wanted.size() != storage.after.size()) continue;
				for (int slot = 0; slot < wanted.size(); slot++) {
					ItemStack desired = wanted.get(slot);
					ItemStack current = storage.after.get(slot);
					if (!desired.isEmpty() && !current.isEmpty() && !matches(desired, current, true)) {
						displaced.add(current.copy());
						storage.after.set(slot, ItemStack.EMPTY);
					}
				}
			}
			Storage overflow = null;
			if (!displaced.isEmpty()) {
				// Displaced stacks go into a fresh container registered as a Storage, so later
				// passes can draw from them and commit writes any leftovers into it.
				this.overflow = new SimpleContainer(displaced.size());
				overflow = add(new ResourceLedger.Endpoint(this.overflow, () -> true));
				for (int i = 0; i < displaced.size(); i++) overflow.after.set(i, displaced.get(i));
			}
			// Second pass: items already in the right slot are reserved, up to the wanted count,
			// so filling other slots cannot take them.
			for (Demand demand : demands) {
				Storage storage = add(demand.endpoint);
				if (storage == null) continue;
				List<ItemStack> wanted = demand.snapshot.contents();
				if (wanted.size() != storage.after.size()) continue;
				for (int i = 0; i < wanted.size(); i++)
					if (!wanted.get(i).isEmpty() && matches(wanted.get(i), storage.after.get(i), true))
						storage.reserved[i] = Math.min(wanted.get(i).getCount(), storage.after.get(i).getCount());
			}
			for (Demand demand : demands) {
				Storage target = stores.get(demand.endpoint.container());
				if (target == null) continue;
				List<ItemStack> wanted = demand.snapshot.contents();
				if (wanted.size() != target.after.size()) continue;
				for (int slot = 0; slot < wanted.size(); slot++) {
					ItemStack desired = wanted.get(slot);
					ItemStack current = target.after.get(slot);
					if (desired.isEmpty() || !current.isEmpty() && !matches(desired, current, true)) continue;
					if (!current.isEmpty() && desired.isDamageableItem())
						current.setDamageValue(desired.getDamageValue());
					// For example, wanting 16 while holding 10 leaves 6 to gather from other
					// slots.
					int needed = Math.max(0, desired.getCount() - current.getCount());
					for (Storage source : ordered) {
						for (int sourceSlot = 0; sourceSlot < source.after.size() && needed > 0; sourceSlot++) {
							// A slot never feeds itself.
							if (source == target && sourceSlot == slot) continue;
							ItemStack stack = source.after.get(sourceSlot);
							int available = stack.getCount() - source.reserved[sourceSlot];
							if (available <= 0 || !matches(desired, stack, true)) continue;
							int taken = Math.min(needed, available);
							if (current.isEmpty()) {
								current = stack.copyWithCount(taken);
								if (desired.isDamageableItem()) current.setDamageValue(desired.getDamageValue());
								target.after.set(slot, current);
							} else {
								current.grow(taken);
							}
							stack.shrink(taken);
							needed -= taken;
							// Items drawn in are reserved too, so a later demand cannot take them
							// back out.
							target.reserved[slot] += taken;
						}
					}
				}
			}
			// Projectile contents are secondary to their weapon. Draw them only with spare ammunition.
			for (Demand demand : demands) {
				Storage target = stores.get(demand.endpoint.container());
				if (target == null) continue;
				List<ItemStack> wanted = demand.snapshot.contents();
				if (wanted.size() != target.after.size()) continue;
				for (int slot = 0; slot < wanted.size(); slot++) {
					ItemStack desired = wanted.get(slot);
					ItemStack current = target.after.get(slot);
					if (desired.isEmpty() || current.isEmpty() || !matches(desired, current, true)) continue;
					ChargedProjectiles wantedCharge = desired.getOrDefault(
						DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.EMPTY);
					ChargedProjectiles currentCharge = current.getOrDefault(
						DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.EMPTY);
					// A charge is added only to a weapon that arrived empty but should be loaded,
					// and only when pay can cover every projectile.
					if (!currentCharge.isEmpty() || wantedCharge.isEmpty()
						|| !pay(wantedCharge.itemCopies())) continue;
					current.set(DataComponents.CHARGED_PROJECTILES, wantedCharge);
				}
			}
			if (overflow != null) {
				for (int slot = 0; slot < overflow.after.size(); slot++) {
					ItemStack stack = overflow.after.get(slot);
					if (stack.isEmpty()) continue;
					for (Demand demand : demands) {
						Storage target = stores.get(demand.endpoint.container());
						if (target == null) continue;
						for (int targetSlot = 0; targetSlot < target.after.size() && !stack.isEmpty(); targetSlot++) {
							// Leftover displaced items go to the first empty slot that accepts
							// them; in a player Inventory only the first 36 slots are used. Items
							// that fit nowhere stay in the overflow container.
							if (target.after.get(targetSlot).isEmpty()
								&& (!(target.endpoint.container() instanceof Inventory) || targetSlot < 36)
								&& target.endpoint.container().canPlaceItem(targetSlot, stack)) {
								target.after.set(targetSlot, stack.copy());
								// The stack is the overflow Storage's own after entry, so zeroing
								// it also empties that overflow slot.
								stack.setCount(0);
							}
						}
					}
				}
			}
		}

		/**
		 * All or nothing: deductions are planned against local counts and applied only after every
		 * cost is met. Unlike restore, matching here ignores durability.
		 */
		private boolean pay(List<ItemStack> costs) {
			List<int[]> pending = new ArrayList<>();
			IdentityHashMap<Storage, int[]> taken = new IdentityHashMap<>();
			for (ItemStack cost : costs) {
				int needed = cost.getCount();
				for (int i = 0; i < ordered.size(); i++) {
					Storage storage = ordered.get(i);
					int[] local = taken.computeIfAbsent(storage, key -> new int[storage.after.size()]);
					for (int slot = 0; slot < storage.after.size() && needed > 0; slot++) {
						ItemStack stack = storage.after.get(slot);
						if (!matches(cost, stack, false)) continue;
						// Reserved items and amounts already planned from this slot are excluded.
						int amount = Math.min(needed, stack.getCount() - storage.reserved[slot] - local[slot]);
						if (amount <= 0) continue;
						local[slot] += amount;
						pending.add(new int[] { i, slot, amount });
						needed -= amount;
					}
				}
				if (needed != 0) return false;
			}
			for (int[] deduction : pending) ordered.get(deduction[0]).after.get(deduction[1]).shrink(deduction[2]);
			return true;
		}

		/**
		 * Deducts from the after copies as it goes, so a false result leaves them partly shrunk
		 * and the Batch should not be committed. Each non-empty cost is copied into the next
		 * escrow slot.
		 */
		boolean take(List<ItemStack> costs, Container escrow) {
			int slot = 0;
			for (ItemStack cost : costs) {
				if (cost.isEmpty()) continue;
				int needed = cost.getCount();
				for (Storage storage : ordered) {
					for (int i = 0; i < storage.after.size() && needed > 0; i++) {
						ItemStack stack = storage.after.get(i);
						int amount = Math.min(needed, stack.getCount() - storage.reserved[i]);
						if (amount <= 0 || !matches(cost, stack, false)) continue;
						stack.shrink(amount);
						needed -= amount;
					}
				}
				if (needed != 0) return false;
				escrow.setItem(slot++, cost.copy());
			}
			return true;
		}

		boolean commit() {
			// used is set before the checks, so even a failed commit cannot be retried.
			if (used) return false;
			used = true;
			for (Storage storage : ordered) {
				// Any endpoint that became inaccessible, changed size or changed contents since
				// the snapshot aborts the commit before anything is written.
				if (!storage.endpoint.accessible().getAsBoolean()
					|| storage.before.size() != storage.endpoint.container().getContainerSize()) return false;
				for (int i = 0; i < storage.before.size(); i++)
					if (!ItemStack.matches(storage.before.get(i), storage.endpoint.container().getItem(i))) return false;
			}
			// Every changed slot in every container is emptied before any new stack is written.
			for (Storage storage : ordered)
				for (int i = 0; i < storage.after.size(); i++)
					if (!ItemStack.matches(storage.before.get(i), storage.after.get(i)))
						storage.endpoint.container().setItem(i, ItemStack.EMPTY);
			for (Storage storage : ordered) {
				for (int i = 0; i < storage.after.size(); i++)
					if (!ItemStack.matches(storage.before.get(i), storage.after.get(i)))
						storage.endpoint.container().setItem(i, storage.after.get(i).copy());
				// Called on each stored container, whether or not its slots changed.
				storage.endpoint.container().setChanged();
			}
			return true;
		}
	}

	static SimpleContainer take(List<ResourceLedger.Endpoint> donors, List<ItemStack> costs) {
		// One escrow slot per cost, with at least one; the escrow is returned holding the costs,
		// or null if they cannot be covered or the commit fails.
		SimpleContainer escrow = new SimpleContainer(Math.max(1, costs.size()));
		Batch batch = new Batch(donors);
		return batch.take(costs, escrow) && batch.commit() ? escrow : null;
	}

	private TemporalResources() {}
}
