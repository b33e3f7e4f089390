/*
 * Gives a player a one-slot fuel screen for a reactor item sitting in one of their own inventory
 * slots. The server settles the reactor, copies its pending fuel into the input container, and
 * mirrors energy, fuel and spec values into nine data slots that the client decodes. Edits to the
 * fuel slot are written back through the input container's setChanged. The syncing flag keeps the
 * menu's own refreshes from being written back as edits. Every click and quick move first checks
 * stillValid and then re-syncs.
 */
package net.fenvilia.power.exosuit;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ReactorMenu extends AbstractContainerMenu {
    private static final DeferredRegister<MenuType<?>> TYPES = DeferredRegister.create(Registries.MENU, "fenvilia");
    /**
     * The client factory reads only the source inventory index as a varint, so the server must
     * write that index when it opens the menu.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<ReactorMenu>> TYPE = TYPES.register(
            "arc_reactor", () -> IMenuTypeExtension.create((id, inv, buffer) -> new ReactorMenu(id, inv, buffer.readVarInt())));

    private final Player owner;
    private final int source;
    // the reactor stack in the owner's inventory slot (source) that this menu edits
    private final ItemStack bound;
    private boolean closed;
    private boolean syncing = true;

    /**
     * Slots 0-1 hold energy, 2-3 fuel, 4-5 capacity and 6-7 rate, each as low and high 16-bit
     * halves; slot 8 holds the permanent-core flag.
     */
    private final ContainerData data = new SimpleContainerData(9);

    public static void register(IEventBus bus) {
        TYPES.register(bus);
    }

    // single fuel slot, written through to the bound reactor's pending fuel
    public final SimpleContainer input = new SimpleContainer(1) {
        @Override
        public int getMaxStackSize() {
            return 1;
        }

        @Override
        public void setChanged() {
            super.setChanged();
            // Write-back runs only on the server, outside sync or construction, and only while the
            // menu is still bound to the same stack.
            if (!syncing && owner != null && !owner.level().isClientSide() && stillValid(owner)) {
                ArcReactor.setFuel(bound, getItem(0), ArcReactor.now());
                owner.getInventory().setChanged();
            }
        }
    };

    public ReactorMenu(int id, Inventory inv, int source) {
        super(TYPE.get(), id);
        this.owner = inv.player;
        this.source = source;
        // An out-of-range index binds EMPTY, and stillValid then rejects every interaction.
        this.bound = source >= 0 && source <= 40 ? owner.getInventory().getItem(source) : ItemStack.EMPTY;

        if (!owner.level().isClientSide()) {
            ArcReactor.settle(bound, ArcReactor.now());
            ItemStack queued = ArcReactor.pending(bound);
            // Only one fuel item may stay queued. With a pending count of 3, one stays in the
            // reactor and the other 2 go back to the player's inventory.
            if (queued.getCount() > 1) {
                ItemStack excess = queued.copyWithCount(queued.getCount() - 1);
                ArcReactor.setFuel(bound, queued.copyWithCount(1), ArcReactor.now());
                owner.getInventory().placeItemBackInInventory(excess);
            }
        }
        input.setItem(0, ArcReactor.pending(bound));
        // Write-back is switched on only after the slot has been filled from the reactor, so that
        // initial fill is not treated as a player edit.
        syncing = false;

        addSlot(new Slot(input, 0, 22, 72) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return ArcReactor.acceptsFuel(bound, stack);
            }

            @Override
            public int getMaxStackSize() {
                return 1;
            }
        });

        addStandardInventorySlots(inv, 8, 127);
        addDataSlots(data);
        sync();
    }

    // spec of the bound reactor
    public ArcReactor.Spec spec() {
        return ArcReactor.spec(bound);
    }

    public int capacity() {
        // The halves are rejoined as low | high << 16, so 4464 and 1 give 70000. A result of zero
        // or below, such as the unsynced start, falls back to ArcReactor.CAPACITY.
        int value = (data.get(4) & 0xffff) | ((data.get(5) & 0xffff) << 16);
        return value > 0 ? value : ArcReactor.CAPACITY;
    }

    public int rate() {
        int value = (data.get(6) & 0xffff) | ((data.get(7) & 0xffff) << 16);
        return value > 0 ? value : ArcReactor.RATE;
    }

    public boolean permanentCore() {
        // Only the client reads the mirrored flag; the server asks the spec directly.
        return owner.level().isClientSide() ? data.get(8) != 0 : spec().permanentCore();
    }

    public int energy() {
        return (data.get(0) & 0xffff) | ((data.get(1) & 0xffff) << 16);
    }

    public int fuel() {
        return (data.get(2) & 0xffff) | ((data.get(3) & 0xffff) << 16);
    }

    private void sync() {
        // The client and invalid menus do nothing here, so data slots keep their last values.
        if (owner.level().isClientSide() || !stillValid(owner)) {
            return;
        }
        syncing = true;
        try {
            ArcReactor.settle(bound, ArcReactor.now());
            ItemStack pending = ArcReactor.pending(bound);
            // Resetting the slot only when it differs avoids needless slot updates. Such a reset
            // does not write back, because syncing is set.
            if (!ItemStack.matches(input.getItem(0), pending)) {
                input.setItem(0, pending);
            }
            ArcReactor.State state = ArcReactor.read(bound);
            data.set(0, state.energy() & 0xffff);
            // An unsigned shift keeps the high half between 0 and 65535.
            data.set(1, state.energy() >>> 16);
            data.set(2, state.fuel() & 0xffff);
            data.set(3, state.fuel() >>> 16);
            // mirror the spec to the client as 16-bit halves
            var spec = spec();
            data.set(8, spec.permanentCore() ? 1 : 0);
            data.set(4, spec.capacity() & 0xffff);
            data.set(5, spec.capacity() >>> 16);
            data.set(6, spec.rate() & 0xffff);
            data.set(7, spec.rate() >>> 16);
        } finally {
            syncing = false;
        }
    }

    @Override
    public void broadcastChanges() {
        // Re-syncing before the broadcast makes each tick send current reactor values.
        sync();
        super.broadcastChanges();
    }

    @Override
    public boolean stillValid(Player player) {
        // The identity check makes the menu invalid as soon as the reactor stack is moved, split
        // into a new instance or replaced in its slot.
        return !closed && player == owner && source >= 0 && source <= 40
                && ArcReactor.usable(player) && ArcReactor.is(bound)
                && (player.getInventory().getItem(source) == bound);
    }

    @Override
    public boolean clickMenuButton(Player player, int action) {
        // This screen has no buttons.
        return false;
    }

    // whether a container slot holds the edited reactor - shared guard for clicks and quick moves
    private boolean protectedSlot(int index) {
        // The slot is matched by identity, so an equal copy of the reactor can still be moved.
        return index >= 0 && index < slots.size() && slots.get(index).getItem() == bound;
    }

    @Override
    public void clicked(int slotIndex, int button, ContainerInput clickType, Player player) {
        if (!stillValid(player) || protectedSlot(slotIndex)) {
            return;
        }
        // a swap with the source slot would replace the bound reactor
        if (clickType == ContainerInput.SWAP && (button == source || (button == 40 && source == 40))) {
            return;
        }
        // Syncing before the vanilla click makes it act on the reactor's current pending fuel.
        sync();
        super.clicked(slotIndex, button, clickType, player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (!stillValid(player) || index < 0 || index >= slots.size() || protectedSlot(index)) {
            return ItemStack.EMPTY;
        }
        sync();
        Slot slot = slots.get(index);
        ItemStack moving = slot.getItem();
        ItemStack copy = moving.copy();
        // Index 0 is the fuel slot; its item is moved into the player slots, filling from the end.
        if (index == 0) {
            if (!moveItemStackTo(moving, 1, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (slots.get(0).mayPlace(moving)) {
            if (!moveItemStackTo(moving, 0, 1, false)) {
                return ItemStack.EMPTY;
            }
        } else {
            return ItemStack.EMPTY;
        }
        if (moving.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return copy;
    }

    @Override
    public void removed(Player player) {
        if (closed) {
            return;
        }
        // Marking the menu closed first makes repeated removal a no-op and makes stillValid fail
        // afterwards.
        closed = true;
        super.removed(player);
    }
}
