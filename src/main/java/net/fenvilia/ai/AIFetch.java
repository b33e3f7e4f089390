/*
 * Moves up to a requested count of one item from terminal-mapped storage into the player's main
 * inventory, resuming across calls. The constructor picks the endpoint's terminal or a nearby one
 * carrying the same AI identity. Each advance call rechecks contact and identity, waits for a
 * fresh storage snapshot, scans a bounded run of source slots starting where the previous call
 * stopped, and moves unreserved items inside one transaction. A null result asks the caller to
 * call again; any answer ends the transfer.
 */
package net.fenvilia.ai;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.VanillaContainerWrapper;
import net.neoforged.neoforge.transfer.transaction.Transaction;

/** One bounded, transactional-batch item transfer to the player. */
final class AIFetch {
	/**
	 * cursor counts source slots already scanned in earlier calls so scanning resumes there; moved
	 * counts only items from committed batches.
	 */
	private final Item item; private final int wanted; private int cursor, moved; private AITerminal terminal;
	private final long deadline;

	AIFetch(AIIntents.Context c, Item item, int wanted) {
		this.item = item; this.wanted = wanted; this.deadline = c.player().level().getGameTime() + 20L * 60;
		terminal = c.endpoint().terminal();
		if (terminal == null) terminal = AIStorageIndex.nearby(c.player()).stream().filter(t -> t.localContact(c.player())
				&& t.chip().has(AIComponents.IDENTITY.get()) && t.chip().get(AIComponents.IDENTITY.get()).id()
					.equals(c.identity().id())).findFirst().orElse(null);
	}

	AIIntents.Answer advance(AIIntents.Context c, int budget) {
		if (terminal == null) return AIIntents.Answer.text("I need a nearby authorized terminal with this AI identity and mapped storage.");
		if (!terminal.localContact(c.player()) || terminal.chip().get(AIComponents.IDENTITY.get()) == null
				|| !terminal.chip().get(AIComponents.IDENTITY.get()).id().equals(c.identity().id()))
			return AIIntents.Answer.text("Stand near the storage terminal to receive items. Transferred: " + moved + ".");
		var snap = terminal.index.freshSnapshot(c.player());
		// While no fresh snapshot exists, null keeps the transfer pending until the 1200-tick
		// deadline passes.
		if (snap == null) return c.player().level().getGameTime() > deadline ? AIIntents.Answer.text(
				"Storage check timed out. Transferred: " + moved + ".") : null;
		var jobs = AITerminalProduction.jobs(c.player().level());
		var sources = new AIProductionStores(terminal, c.player(), jobs);
		ResourceHandler<ItemResource> destination = VanillaContainerWrapper.of(c.player().getInventory());
		int visited = 0, skipped = 0, done = 0; boolean full = false;
		try (var tx = Transaction.openRoot()) {
			search: for (var source : sources.sources) {
				// Skips the player's own inventory so items are never moved back into it.
				if (source.ref().kind().equals("player") || source.handler() == destination) continue;
				for (int slot = 0; slot < source.size(); slot++) {
					// skipped counts every slot seen this call; the first cursor of them were
					// handled earlier.
					if (skipped++ < cursor) continue;
					// At most min(128, budget) new slots are examined per call.
					if (visited++ >= Math.min(128, budget)) break search;
					cursor++; ItemResource r = source.handler().getResource(slot); if (!r.is(item)) continue;
					// Caps the move by both the remaining request and the slot's unreserved
					// amount. Example: wanted 64, moved 20, done 0, slot holds 50 with 10
					// reserved, so want = min(44, 40) = 40.
					int want = (int) Math.min(wanted - moved - done, Math.max(0L, source.handler().getAmountAsLong(slot)
							- sources.reserved(jobs, null, source, slot, r)));
					if (want == 0) continue;
					int left = want;
					// Fills the 36 main-inventory slots in order; insert returns how many fit.
					for (int dst = 0; dst < 36 && left > 0; dst++) left -= destination.insert(dst, r, left, tx);
					int inserted = want - left;
					if (inserted > 0 && source.handler().extract(slot, r, inserted, tx) != inserted)
						return AIIntents.Answer.text("Storage changed; this transfer batch was rolled back. Previously transferred: " + moved + ".");
					done += inserted;
					// A partial insert means the inventory is full; the batch still commits what
					// fit.
					if (left > 0) { full = true; break search; }
					if (moved + done == wanted) break search;
				}
			}
			tx.commit(); moved += done;
		}
		c.player().inventoryMenu.broadcastChanges();
		// Null (continue later) only when the scan budget ran out with room left and the request
		// unmet; a full inventory, a met request or a finished scan produce the final answer.
		if (!full && moved != wanted && visited >= Math.min(128, budget)) return null;
		return AIIntents.Answer.text("Transferred " + moved + " " + new ItemStack(item).getHoverName().getString() + "."
				+ (full ? " Your inventory is full; remaining items stayed in storage." : wanted != Integer.MAX_VALUE
					&& moved < wanted ? " No more unreserved items in mapped storage." : ""));
	}
}
