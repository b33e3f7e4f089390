package net.fenvilia.weapon;

/** Spreads a rounds-per-second rate across ticks, carrying the remainder from tick to tick. */
public final class FireCadence {
	private long last = Long.MIN_VALUE;
	private int credit;

	/** Ticks until the next shot at the given rate, at least one. */
	public int delay(int rps) { return Math.max(1, (20 - credit + rps - 1) / rps); }

	/** A duplicate tick is rejected; a skipped tick resets the credit and fires at once. */
	public boolean advance(long tick, int rps) {
		if (tick == last) return false;
		// The first tick or any gap always fires at once, so a missed tick never lets credit build
		// up.
		if (last == Long.MIN_VALUE || tick != last + 1) { last = tick; credit = 0; return true; }
		last = tick;
		credit += rps;
		// Credit is 20 per shot, so rps 30 fires on alternate ticks, never twice in one tick.
		if (credit < 20) return false;
		credit -= 20;
		return true;
	}
}
