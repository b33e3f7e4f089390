/*
 * Shows a one-slot menu holding a bay's item, together with the player's inventory. On the server,
 * every change to that slot is written back through EquipmentBay.set. The menu stays valid only
 * while the same implant stack captured when it opened is still stored and the bay is still ready.
 */
package net.fenvilia.cybernetics;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.fenvilia.power.ability.utility.PreventActionsAbility;

public final class EquipmentBayMenu extends AbstractContainerMenu {
private static final DeferredRegister<MenuType<?>> TYPES = DeferredRegister.create(Registries.MENU, "fenvilia");
/**
 * Client factory: reads the side that openMenu wrote into the buffer.
 */
public static final DeferredHolder<MenuType<?>, MenuType<EquipmentBayMenu>> TYPE = TYPES.register("equipment_bay", () -> IMenuTypeExtension.create((id, inv, buf) -> new EquipmentBayMenu(id, inv, buf.readUtf())));
private final Player owner;
public final String side;
/**
 * Implant stack captured when the menu opens; stillValid compares it by reference.
 */
private final ItemStack bound;
/**
 * Stays true while the constructor seeds the slot, so that seeding doesn't write the same item
 * back to the bay.
 */
private boolean loading = true;
public final SimpleContainer contents = new SimpleContainer(1) {
    @Override public void setChanged() {
        super.setChanged();
        // Writes back only on the server, after loading, and while the menu is valid.
        if (!loading && !owner.level().isClientSide() && stillValid(owner)) EquipmentBay.set(owner, side, getItem(0));
    }
};

public static void register(IEventBus bus) { TYPES.register(bus); }

public EquipmentBayMenu(int id, Inventory inv, String side) {
    super(TYPE.get(), id);
    if (!List.of("right", "left").contains(side)) throw new IllegalArgumentException("Bay side");
    this.owner = inv.player;
    this.side = side;
    bound = CyberneticItems.stored(owner, EquipmentBay.slot(side));
    contents.setItem(0, EquipmentBay.item(owner, side));
    // setItem on a SimpleContainer calls setChanged, which is why loading is cleared only after
    // seeding.
    loading = false;
    // The bay slot is index 0; the standard inventory slots follow from index 1, which
    // quickMoveStack depends on.
    addSlot(new Slot(contents, 0, 80, 29));
    addStandardInventorySlots(inv, 8, 72);
}

/**
 * Clients check only the owner, that the player is alive, and that actions aren't blocked. The
 * server also requires the same implant instance and a ready bay.
 */
@Override public boolean stillValid(Player player) { return player == owner && player.isAlive() && (player.level().isClientSide() || bound == CyberneticItems.stored(player, EquipmentBay.slot(side)) && EquipmentBay.ready(player, side)) && !PreventActionsAbility.blocked(player); }
/**
 * Clicks are ignored once the menu is no longer valid.
 */
@Override public void clicked(int slotId, int button, ContainerInput input, Player player) { if (stillValid(player)) super.clicked(slotId, button, input, player); }

@Override public ItemStack quickMoveStack(Player player, int index) {
    if (!stillValid(player) || index < 0 || index >= slots.size()) return ItemStack.EMPTY;
    Slot slot = slots.get(index);
    ItemStack stack = slot.getItem();
    if (stack.isEmpty()) return ItemStack.EMPTY;
    ItemStack old = stack.copy();
    // Shift-clicking the bay slot (index 0) tries slots 1 to the end, filling from the end; any
    // other slot moves only into slot 0. It returns a copy of the original stack, or empty when
    // nothing moved.
    if (!moveItemStackTo(stack, index == 0 ? 1 : 0, index == 0 ? slots.size() : 1, index == 0)) return ItemStack.EMPTY;
    if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
    slot.onTake(player, stack);
    return old;
}
}
