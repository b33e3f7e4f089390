// Stand-in for Minecraft's TradeSet: only the members Fenvilia uses.
package net.minecraft.world.item.trading;

/** The trades a villager may be offered at one level, and how many of them it takes. */
public class TradeSet {
    private final java.util.List<MerchantOffer> trades;
    private final int amount;

    public TradeSet(java.util.List<MerchantOffer> trades, int amount) {
        this.trades = java.util.List.copyOf(trades);
        this.amount = amount;
    }

    /** Fresh offers of {@code amount} trades of the set, picked at random. */
    public java.util.List<MerchantOffer> pick(net.minecraft.util.RandomSource random) {
        java.util.List<MerchantOffer> left = new java.util.ArrayList<>(trades);
        java.util.List<MerchantOffer> picked = new java.util.ArrayList<>();
        while (picked.size() < amount && !left.isEmpty()) picked.add(left.remove(random.nextInt(left.size())).copy());
        return picked;
    }
}
