/*
 * Holds the embers a chain leaves behind: whether they were received, a reserve, and the powers
 * still usable.
 */
package net.fenvilia.power.stockpile;

import java.util.List;

public record StockpileEmbers(boolean received, int reserve, List<Integer> powers) {
  public static final StockpileEmbers NONE = new StockpileEmbers(false, 0, List.of());

  /**
   * Rejects a reserve outside 0 to MAX_STOCKPILE, anything set while not received, powers at zero
   * reserve, index 0, POWER or EMBERS, and duplicates.
   */
  public StockpileEmbers {
    powers = List.copyOf(powers);
    if (reserve < 0 || reserve > StockpileChain.MAX_STOCKPILE
        || (!received && (reserve != 0 || !powers.isEmpty()))
        || reserve == 0 && !powers.isEmpty()
        || powers.stream().anyMatch(index -> index == 0
            || index == StockpileChain.POWER || index == StockpileChain.EMBERS)
        || powers.stream().distinct().count() != powers.size())
      throw new IllegalArgumentException("Invalid Stockpile Embers");
  }

  public static StockpileEmbers from(StockpileChain chain, int remaining) {
    if (!chain.assigned()) throw new IllegalArgumentException("An unassigned chain cannot leave Embers");
    // For example, remaining 500 against a stockpile of 300 gives 300, and a zero result drops all
    // powers.
    int clamped = Math.clamp(remaining, 0, chain.stockpile());
    return new StockpileEmbers(true, clamped, clamped == 0 ? List.of() : chain.powers());
  }

  public boolean functional() { return reserve > 0; }

  public StockpileEmbers spend(int cost) {
    if (cost < 0) throw new IllegalArgumentException("Cannot replenish Embers by spending");
    // For example, reserve 40 spending 100 gives 0, and reaching zero also clears powers so the
    // constructor rule holds.
    int next = Math.max(0, reserve - cost);
    return new StockpileEmbers(received, next, next == 0 ? List.of() : powers);
  }
}
