/*
 * Tracks dropped item entities whose items are owed to death receipts, so that items leaving the
 * world shrink the owed stacks and items merging into another entity carry their claims along.
 * Each entity UUID maps to a list of shares; a share names a receipt, the stack it demands, and
 * how many of the entity's items count toward it. Before handling either event, reconcile trims
 * the shares to what the entity actually held just before the event. destroyed then shrinks the
 * demands, while merged splits the claims by how many items moved.
 */
package net.fenvilia.power.spacetime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

final class TemporalDeathDrops {
	/**
	 * count is how many items on this entity are attributed to the receipt; demand is the
	 * receipt's own stack, which is shrunk when those items are destroyed.
	 */
	private record Share(TemporalHistory.DeathReceipt receipt, ItemStack demand, int count) {}
	private final Map<UUID, List<Share>> sources = new HashMap<>();

	boolean watches(ItemEntity entity) {
		return sources.containsKey(entity.getUUID());
	}

	void watch(TemporalHistory.DeathReceipt receipt, ItemEntity entity, ItemStack demand) {
		sources.computeIfAbsent(entity.getUUID(), unused -> new ArrayList<>()).add(new Share(receipt, demand, demand.getCount()));
	}

	/**
	 * Returns the trimmed shares, which are also written back as the entity's list, or removed
	 * from the map when none remain.
	 */
	private List<Share> reconcile(ItemEntity entity, ItemStack current) {
		List<Share> shares = sources.get(entity.getUUID());
		if (shares == null) return new ArrayList<>();
		int remaining = current.getCount();
		List<Share> retained = new ArrayList<>();
		for (Share share : shares) {
			// Shares for redeemed receipts, or whose demanded item no longer matches the entity's
			// stack, are dropped.
			if (share.receipt.redeemed || !ItemStack.isSameItemSameComponents(share.demand, current)) continue;
			// The current count is handed out in list order, so earlier shares fill first: with 5
			// items and shares of 3 and 4, the result is 3 and 2.
			int count = Math.min(remaining, share.count);
			remaining -= count;
			if (count > 0) retained.add(new Share(share.receipt, share.demand, count));
		}
		if (retained.isEmpty()) sources.remove(entity.getUUID());
		else sources.put(entity.getUUID(), retained);
		return retained;
	}

	void destroyed(ItemEntity entity, ItemStack before) {
		List<Share> claimed = reconcile(entity, before);
		// The entity is gone, so its entry goes even though reconcile may have just re-stored it.
		sources.remove(entity.getUUID());
		// Each claimed demand shrinks by its share, capped at the demand's own count.
		for (Share share : claimed) share.demand.shrink(Math.min(share.count, share.demand.getCount()));
	}

	void merged(ItemEntity into, ItemStack intoBefore, ItemEntity from, ItemStack fromBefore) {
		// Copied so the shares appended below do not alter the list reconcile stored in the map.
		List<Share> destination = new ArrayList<>(reconcile(into, intoBefore));
		List<Share> source = reconcile(from, fromBefore);
		// Items that left the source during the merge, read from its stack afterwards: 10 before
		// and 4 now means 6 moved.
		int moved = Math.max(0, fromBefore.getCount() - from.getItem().getCount());
		List<Share> remaining = new ArrayList<>();
		for (Share share : source) {
			// Moved items pay off shares in order; a share only partly covered is split between
			// destination and source.
			int count = Math.min(moved, share.count);
			moved -= count;
			if (count > 0) destination.add(new Share(share.receipt, share.demand, count));
			if (count < share.count) remaining.add(new Share(share.receipt, share.demand, share.count - count));
		}
		if (remaining.isEmpty()) sources.remove(from.getUUID());
		else sources.put(from.getUUID(), remaining);
		if (!destination.isEmpty()) sources.put(into.getUUID(), destination);
	}
}
