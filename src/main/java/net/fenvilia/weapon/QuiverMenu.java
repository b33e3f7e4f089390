package net.fenvilia.weapon;

import java.util.ArrayList;
import java.util.List;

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

/**
 * The menu of a quiver or bullet belt: the carrier's six slots in a row, then the player's
 * inventory. The carrier is found again from its source number (an inventory slot, 40 the off
 * hand, -1 the worn quiver, -2 the worn belt), and every change is stored back on it.
 */
public final class QuiverMenu extends AbstractContainerMenu {
    private static final DeferredRegister<MenuType<?>> TYPES = DeferredRegister.create(Registries.MENU, "fenvilia");
    /** The menu type; the client reads the source number the server writes in {@link Quiver#open}. */
    public static final DeferredHolder<MenuType<?>, MenuType<QuiverMenu>> TYPE = TYPES.register("quiver",
            () -> IMenuTypeExtension.create((id, inventory, buffer) -> new QuiverMenu(id, inventory, buffer.readVarInt())));
    /** The off hand's index in the player's inventory. */
    private static final int OFFHAND = 40;
    /** Slot order is the six carrier slots, then the player's inventory; quickMoveStack relies
     *  on it. */
    private static final int PLAYER_START = Quiver.SLOTS;

    private final Player player;
    private final int source;
    /**
     * Kept as the very stack found at the source. store writes into it directly, and stillValid
     * compares it by identity.
     */
    private final ItemStack carrier;
    private final Quiver.Kind kind;
    private final SimpleContainer items;
    /** The selected slot; the server reads it from the carrier, the client gets it synced. */
    private final ContainerData data;
    /** False while the slots are filled from the carrier, so filling them stores nothing. */
    private boolean loaded;

    /** Registers the menu type on the mod bus. */
    public static void register(IEventBus bus) {
        TYPES.register(bus);
    }

    /**
     * Opens the carrier found at {@code source} for the player of {@code inventory}.
     *
     * @param source an inventory slot (40 the off hand), -1 the worn quiver or -2 the worn belt
     */
    public QuiverMenu(int id, Inventory inventory, int source) {
        super(TYPE.get(), id);
        this.player = inventory.player;
        this.source = source;
        this.carrier = source(player, source);
        this.kind = Quiver.kind(carrier);
        // Every slot change reaches setChanged, which writes the contents back onto the carrier.
        this.items = new SimpleContainer(Quiver.SLOTS) {
            @Override
            public boolean canPlaceItem(int slot, ItemStack stack) {
                return Quiver.accepts(stack, kind);
            }

            @Override
            public void setChanged() {
                super.setChanged();
                QuiverMenu.this.store();
            }
        };
        // A source that is not a quiver yields an empty carrier, and the slots stay empty.
        if (carrier.getItem() instanceof Quiver) {
            List<ItemStack> contents = Quiver.contents(carrier);
            // Copies keep the slots from aliasing the carrier's stored stacks. loaded is still
            // false, so each setItem's store call returns at once.
            for (int i = 0; i < Quiver.SLOTS; i++) items.setItem(i, contents.get(i).copy());
        }
        // From here on, every change is stored on the carrier.
        loaded = true;
        for (int i = 0; i < Quiver.SLOTS; i++) {
            // Carrier slots sit in one row at y 32. Slot 0 is at x 35 and slot 5 at x 125, 18
            // apart.
            addSlot(new Slot(items, i, 35 + 18 * i, 32) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return Quiver.accepts(stack, kind);
                }
            });
        }
        // Added after the carrier slots, so indices 0 to 5 are the carrier and PLAYER_START onward
        // are the player's inventory.
        addStandardInventorySlots(inventory, 8, 78);
        // The client keeps a plain value filled by syncing. The server reads the live selection
        // from the carrier and ignores writes.
        this.data = player.level().isClientSide() ? new SimpleContainerData(1) : new ContainerData() {
            @Override
            public int get(int index) {
                return carrier.getItem() instanceof Quiver ? Quiver.selected(carrier) : 0;
            }

            @Override
            public void set(int index, int value) {
            }

            @Override
            public int getCount() {
                return 1;
            }
        };
        addDataSlots(data);
    }

    /**
     * The stack at {@code source} for {@code player}, or an empty stack when it is not a
     * {@link Quiver}.
     *
     * @param source an inventory slot (40 the off hand), -1 the worn quiver or -2 the worn belt
     */
    public static ItemStack source(Player player, int source) {
        ItemStack stack;
        // Worn sources are checked before the inventory range. The off hand is read through
        // getOffhandItem rather than as index 40 of the inventory.
        if (source == Quiver.Kind.ARROWS.source) stack = Quiver.worn(player, Quiver.Kind.ARROWS);
        else if (source == Quiver.Kind.BULLETS.source) stack = Quiver.worn(player, Quiver.Kind.BULLETS);
        else if (source == OFFHAND) stack = player.getOffhandItem();
        else if (source >= 0 && source < player.getInventory().getContainerSize()) stack = player.getInventory().getItem(source);
        else stack = ItemStack.EMPTY;
        // Any non-quiver stack, including one that replaced the carrier, gives an empty stack.
        return stack.getItem() instanceof Quiver ? stack : ItemStack.EMPTY;
    }

    /** The carrier's selected slot, 0 to 5. */
    public int selected() {
        // Clamped so an unsynced or out-of-range value still names one of the six slots.
        return Math.clamp(data.get(0), 0, Quiver.SLOTS - 1);
    }

    /**
     * Stores the six slots back on the carrier, on the server only. When the stored selection
     * no longer holds ammunition, it moves on to the slot {@link Quiver#selected} finds.
     */
    private void store() {
        // Skipped on the client, while the slots are being filled, and when there is no quiver.
        if (!loaded || player.level().isClientSide() || !(carrier.getItem() instanceof Quiver)) return;
        List<ItemStack> contents = new ArrayList<>(Quiver.SLOTS);
        for (int i = 0; i < Quiver.SLOTS; i++) contents.add(items.getItem(i).copy());
        Quiver.store(carrier, contents);
        // The selection is recomputed after the contents change, so it moves off a slot that is
        // now empty.
        carrier.set(Quiver.SELECTED, Quiver.selected(carrier));
    }

    @Override
    public boolean stillValid(Player player) {
        // On the server the carrier must still be the very stack at its source, so moving or
        // swapping it away closes the menu; the client's copies are replaced by syncing.
        if (player != this.player || !player.isAlive() || carrier.isEmpty()) return false;
        return player.level().isClientSide() ? !source(player, source).isEmpty() : source(player, source) == carrier;
    }

    @Override
    public void clicked(int slot, int button, ContainerInput input, Player player) {
        // The carrier itself cannot be picked up or swapped while its menu is open.
        if (source >= 0 && source != OFFHAND) {
            // A carrier held in the player's inventory cannot be clicked in its own slot.
            if (slot >= PLAYER_START && slot < slots.size() && slots.get(slot).container == player.getInventory()
                    && slots.get(slot).getContainerSlot() == source) return;
            // A number-key swap with the carrier's hotbar slot is refused, so the open carrier
            // stays in place.
            if (input == ContainerInput.SWAP && button == source) return;
        }
        // The off-hand swap key would move an off-hand carrier, so it is refused.
        if (source == OFFHAND && input == ContainerInput.SWAP && button == OFFHAND) return;
        // Every click is dropped once the carrier is gone from its source.
        if (stillValid(player)) super.clicked(slot, button, input, player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Out-of-range indices and an invalid menu move nothing.
        if (!stillValid(player) || index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        ItemStack stack = slot.getItem();
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack original = stack.copy();
        // Carrier slots go to the player's inventory, filled from the end; ammunition from the
        // inventory goes into the carrier.
        if (index < PLAYER_START) {
            // Reverse order fills the inventory from its last slot.
            if (!moveItemStackTo(stack, PLAYER_START, slots.size(), true)) return ItemStack.EMPTY;
        } else if (!Quiver.accepts(stack, kind) || !moveItemStackTo(stack, 0, PLAYER_START, false)) {
            // Non-ammunition from the inventory is never moved into the carrier.
            return ItemStack.EMPTY;
        }
        // An emptied slot is cleared through setByPlayer; a partly moved stack only marks the slot
        // changed, and for carrier slots that stores it.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        // Runs after the move with the stack that is left.
        slot.onTake(player, stack);
        return original;
    }
}
