// Stand-in for Minecraft's MerchantOffer: one trade a villager offers.
package net.minecraft.world.item.trading;

import net.minecraft.world.item.ItemStack;

/** One trade: what the merchant wants and gives, and how often it may be made before it runs out. */
public class MerchantOffer {
    private final ItemStack cost;
    private final ItemStack result;
    private final int maxUses;
    private int uses;

    public MerchantOffer(ItemStack cost, ItemStack result, int maxUses) {
        this.cost = cost;
        this.result = result;
        this.maxUses = maxUses;
    }

    /** A fresh offer of the same trade, never used. */
    public MerchantOffer copy() {
        // The copy starts with 0 uses, unlike Minecraft's copy, which keeps the number of uses the
        // offer has had.
        return new MerchantOffer(cost.copy(), result.copy(), maxUses);
    }

    public ItemStack getCostA() {
        return cost;
    }

    public ItemStack getResult() {
        return result;
    }

    public boolean isOutOfStock() {
        return uses >= maxUses;
    }

    /** Whether the payment holds enough of what the trade wants, and the trade is in stock. */
    public boolean satisfiedBy(ItemStack payment) {
        return !isOutOfStock() && ItemStack.isSameItemSameComponents(payment, cost) && payment.getCount() >= cost.getCount();
    }

    /** Makes the trade: the payment is taken and one use counted. */
    public void take(ItemStack payment) {
        payment.shrink(cost.getCount());
        uses++;
    }

    @Override
    public String toString() {
        return cost.getCount() + " " + cost.getHoverName().getString() + " for " + result.getCount() + " " + result.getHoverName().getString()
                + " (" + uses + "/" + maxUses + " used)";
    }
}
