/*
 * A menu for the exosuit stand block entity with four single-item slots, one per component kind.
 * Each slot accepts only stacks that ExosuitStand.valid allows for its index. If no stand is found
 * at the given position, a blank four-slot container stands in. Shift-clicking sends stand items
 * to the player's inventory and routes inventory items to the one stand slot that accepts them.
 * The closed flag ensures stopOpen runs at most once.
 */
package net.fenvilia.power.exosuit;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** A four-slot exosuit component rack with live validation for every component kind. */
public final class StandMenu extends AbstractContainerMenu {
	private static final DeferredRegister<MenuType<?>> TYPES = DeferredRegister.create(Registries.MENU, "fenvilia");
	/**
	 * The client builds its menu from the block position written to the opening buffer.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<StandMenu>> TYPE = TYPES.register("exosuit_stand", () -> IMenuTypeExtension.create((id, inv, buf) -> new StandMenu(id, inv, buf.readBlockPos())));
	private final Container storage; private final Player owner; private boolean closed;
	public static void register(IEventBus bus) { TYPES.register(bus); }
	public StandMenu(int id, Inventory inv, BlockPos pos) {
		// Falls back to a blank four-slot container when no ExosuitStand is found at the position.
		super(TYPE.get(), id); owner = inv.player; storage = owner.level().getBlockEntity(pos) instanceof ExosuitStand stand ? stand : new SimpleContainer(4); storage.startOpen(owner);
		for (int n = 0; n < 4; n++) { int part = n; addSlot(new Slot(storage, n, 53 + n * 18, 38) { @Override public boolean mayPlace(ItemStack stack) { return ExosuitStand.valid(stack, part); } @Override public int getMaxStackSize() { return 1; } }); }
		addStandardInventorySlots(inv, 8, 93);
	}
	/**
	 * The client always counts the menu as valid; the server also asks the storage.
	 */
	@Override public boolean stillValid(Player p) { return !closed && p == owner && (p.level().isClientSide() || storage.stillValid(p)); }
	@Override public ItemStack quickMoveStack(Player p, int n) {
		if (!stillValid(p) || n < 0 || n >= slots.size()) return ItemStack.EMPTY; Slot slot = slots.get(n); ItemStack stack = slot.getItem(); ItemStack copy = stack.copy();
		// Inventory items go to the last stand slot whose part accepts them, and the move fails if
		// none does.
		if (n < 4) { if (!moveItemStackTo(stack, 4, slots.size(), true)) return ItemStack.EMPTY; } else { int part = -1; for (int i = 0; i < 4; i++) if (ExosuitStand.valid(stack, i)) part = i; if (part < 0 || !moveItemStackTo(stack, part, part + 1, false)) return ItemStack.EMPTY; }
		if (stack.isEmpty()) slot.set(ItemStack.EMPTY); else slot.setChanged(); return copy;
	}
	/**
	 * The closed flag stops stopOpen from reaching the storage twice and makes stillValid false
	 * afterward.
	 */
	@Override public void removed(Player p) { if (!closed) { closed = true; storage.stopOpen(p); } super.removed(p); }
}
