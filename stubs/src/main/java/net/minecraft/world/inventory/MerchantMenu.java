// Stand-in for Minecraft's MerchantMenu: a villager's trades, two payment slots and the result.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;

/**
 * The payment slots (0 and 1) and the result slot (2), then the player's inventory and hotbar. The
 * result shows the chosen trade (or else the first) that the payment pays for; taking it makes the
 * trade. The client's copy has no villager and so no trades.
 */
public class MerchantMenu extends AbstractContainerMenu {
    private final Villager trader;
    private final net.minecraft.world.SimpleContainer payment = new net.minecraft.world.SimpleContainer(2);
    private int selected = -1;

    public MerchantMenu(int id, Inventory inventory, Villager trader) {
        super(MenuType.MERCHANT, id);
        this.trader = trader;
        addSlot(new Slot(payment, 0, 136, 37));
        addSlot(new Slot(payment, 1, 162, 37));
        addSlot(new Slot(payment, 0, 220, 37) {
            @Override
            public ItemStack getItem() {
                MerchantOffer offer = offer();
                return offer == null ? ItemStack.EMPTY : offer.getResult().copy();
            }

            @Override
            public void set(ItemStack stack) {
            }

            @Override
            public ItemStack remove(int amount) {
                return getItem();
            }

            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }

            @Override
            public void onTake(Player player, ItemStack stack) {
                MerchantOffer offer = offer();
                if (offer != null) offer.take(payment.getItem(0));
                payment.setChanged();
            }
        });
        addStandardInventorySlots(inventory, 108, 84);
    }

    /** The villager's trades. */
    public java.util.List<MerchantOffer> getOffers() {
        // Always empty on the client here; Minecraft's client menu gets the trades from the
        // server.
        return trader == null ? java.util.List.of() : trader.getOffers();
    }

    /** The trade the payment pays for: the chosen one if it does, else the first that does; null for none. */
    private MerchantOffer offer() {
        java.util.List<MerchantOffer> offers = getOffers();
        // Only payment slot 0 is checked; Minecraft also matches slot 1 against a trade's second
        // cost.
        if (selected >= 0 && selected < offers.size() && offers.get(selected).satisfiedBy(payment.getItem(0))) return offers.get(selected);
        return offers.stream().filter(offer -> offer.satisfiedBy(payment.getItem(0))).findFirst().orElse(null);
    }

    /** The player chose trade {@code index}: the payment slots empty into the inventory, then take what the trade wants from it. */
    public void tryMoveItems(int index) {
        if (index < 0 || index >= getOffers().size()) return;
        selected = index;
        for (int slot = 0; slot < 2; slot++) moveItemStackTo(payment.getItem(slot), 3, slots.size(), false);
        // Only the first cost is fetched; Minecraft also fills slot 1 with the second cost.
        ItemStack wanted = getOffers().get(index).getCostA();
        for (int slot = 3; slot < slots.size(); slot++) {
            ItemStack stack = slots.get(slot).getItem();
            if (ItemStack.isSameItemSameComponents(stack, wanted)) moveItemStackTo(stack, 0, 1, false);
        }
    }

    @Override
    public boolean stillValid(Player player) {
        return trader != null && trader.getTradingPlayer() == player && trader.isAlive() && player.distanceToSqr(trader) <= 64.0;
    }

    /** A shift-click makes the trade into the inventory, or moves a stack between the payment slots and the inventory. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        ItemStack stack = slot.getItem();
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack before = stack.copy();
        if (!(index < 3 ? moveItemStackTo(stack, 3, slots.size(), true) : moveItemStackTo(stack, 0, 2, false))) return ItemStack.EMPTY;
        if (index == 2) slot.onTake(player, before);
        else slot.setChanged();
        return before;
    }

    /** Closed: the payment goes back to the player, who stops trading. */
    @Override
    public void removed(Player player) {
        super.removed(player);
        clearContainer(player, payment);
        if (trader != null) trader.setTradingPlayer(null);
    }
}
