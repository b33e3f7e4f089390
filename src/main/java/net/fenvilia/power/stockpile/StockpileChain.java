/*
 * An immutable value for the single Stockpile in a world: its holder, its reserve, the extra
 * powers it has gathered, and a generation counter. Each change returns a new instance, and the
 * compact constructor rejects any combination outside the invariants. Handing the chain to a
 * different holder bumps the generation.
 */
package net.fenvilia.power.stockpile;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** In-world owner, reserve, and power history of Stockpile. */
public record StockpileChain(Optional<UUID> owner, int stockpile, List<Integer> powers, int generation) {
    /**
     * Reserve runs from 2,000 on claim up to 20,000. POWER, EMBERS and 0 may never appear in the
     * powers list.
     */
    public static final int POWER = 25, EMBERS = 1009, INITIAL_STOCKPILE = 2_000, MAX_STOCKPILE = 20_000;
    public static final StockpileChain EMPTY = new StockpileChain(Optional.empty(), 0, List.of(), 0);
    public StockpileChain {
        Objects.requireNonNull(owner); powers = List.copyOf(powers);
        // An unassigned chain must be all zero and empty. An assigned one needs a reserve of at
        // least 2,000 and a generation of at least 1, and its powers must be distinct and free of
        // the excluded values.
        if (stockpile < 0 || stockpile > MAX_STOCKPILE || generation < 0 || (owner.isEmpty() && (stockpile != 0 || generation != 0 || !powers.isEmpty())) || (owner.isPresent() && (stockpile < INITIAL_STOCKPILE || generation == 0)) || powers.stream().anyMatch(p -> p == 0 || p == POWER || p == EMBERS) || powers.stream().distinct().count() != powers.size()) throw new IllegalArgumentException("Invalid Stockpile chain");
    }
    public boolean assigned() { return owner.isPresent(); }
    public boolean ownedBy(UUID player) { return owner.filter(player::equals).isPresent(); }
    /**
     * The new value still passes the constructor, so anything below 2,000 or above 20,000 throws.
     */
    public StockpileChain withReserve(int value) { if (!assigned()) throw new IllegalStateException("Stockpile has not been assigned"); return new StockpileChain(owner, value, powers, generation); }
    public StockpileChain claim(UUID player) { if (assigned()) throw new IllegalStateException("Stockpile was already assigned in this world"); return new StockpileChain(Optional.of(player), INITIAL_STOCKPILE, List.of(), 1); }
    public StockpileChain transfer(UUID giver, UUID recipient, int firstPower) {
        requireTransfer(giver, recipient); ArrayList<Integer> next = new ArrayList<>(powers);
        if (firstPower != 0 && firstPower != POWER && firstPower != EMBERS && !next.contains(firstPower)) next.add(firstPower);
        // Each transfer adds 2,000 to the reserve, capped at the maximum, so 19,000 becomes
        // 20,000. An excluded or already-listed firstPower is ignored.
        return new StockpileChain(Optional.of(recipient), Math.min(MAX_STOCKPILE, stockpile+INITIAL_STOCKPILE), next, nextGeneration());
    }
    public StockpileChain steal(UUID victim, UUID thief) { requireTransfer(victim, thief); return new StockpileChain(Optional.of(thief), stockpile, powers, nextGeneration()); }
    /**
     * Reassigning to the current holder returns this instance without bumping the generation.
     */
    public StockpileChain reassign(UUID recipient) { if (!assigned()) return claim(recipient); if (ownedBy(recipient)) return this; return new StockpileChain(Optional.of(recipient), stockpile, powers, nextGeneration()); }
    /**
     * incrementExact throws rather than wrapping at Integer.MAX_VALUE.
     */
    private int nextGeneration() { return Math.incrementExact(generation); }
    private void requireTransfer(UUID giver, UUID recipient) { Objects.requireNonNull(recipient); if (!ownedBy(giver) || giver.equals(recipient)) throw new IllegalStateException("Only the current holder can transfer Stockpile to another player"); }
}
