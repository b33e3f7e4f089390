package net.fenvilia.power.exosuit;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;

/**
 * Single-slot {@link Container} view over the first matching item in a carrier stack's
 * {@link DataComponents#CONTAINER} contents. The view is re-derived whenever the carrier or its
 * component changes; mutations rebuild the component in {@link #setChanged()} and notify the owner.
 * <p>
 * The view binds to the first match and rebuilds keep that position; further matching items are
 * never deleted by this socket.
 */
public final class ReactorSocket implements Container {
    // which items this socket binds (ArcReactor items by default), and which it accepts on insert
    private final Predicate<ItemStack> matches;
    private final Predicate<ItemStack> accepts;
    private final Supplier<ItemStack> chest;
    private final BooleanSupplier editable;
    private final Runnable changed;
    // arm side stamped onto inserted stacks and stripped from extracted ones;
    // -1 keeps the plain first-match view.
    private int armSide = -1;

    private ItemStack bound = ItemStack.EMPTY;
    private ItemStack view = ItemStack.EMPTY;
    private ItemContainerContents component = ItemContainerContents.EMPTY;

    public ReactorSocket(Supplier<ItemStack> chest, BooleanSupplier editable, Runnable changed) {
        this(chest, editable, changed, ArcReactor::is, ArcReactor::is);
    }

    public ReactorSocket(Supplier<ItemStack> chest, BooleanSupplier editable, Runnable changed,
                         Predicate<ItemStack> matches,
                         Predicate<ItemStack> accepts) {
        this.chest = chest;
        this.editable = editable;
        this.changed = changed;
        this.matches = matches;
        this.accepts = accepts;
    }

    // arm-side socket: inserted stacks are bound to the given side
    public ReactorSocket(Supplier<ItemStack> chest, BooleanSupplier editable, Runnable changed,
                         Predicate<ItemStack> matches,
                         Predicate<ItemStack> accepts, int side) {
        this(chest, editable, changed, matches, accepts);
        this.armSide = side;
    }

    private void refresh() {
        ItemStack current = chest.get();
        ItemContainerContents contents = current.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY);
        // Compares by identity: a new component instance from any write counts as a change and
        // forces the view to be re-derived.
        if (current != bound || contents != component) {
            // new carrier or new component - rebind and re-derive the view
            bound = current;
            component = contents;
            // allItemsCopyStream yields copies, so the view is detached until setChanged writes it
            // back.
            view = contents.allItemsCopyStream().filter(matches).findFirst().orElse(ItemStack.EMPTY);
        }
    }

    @Override
    public int getContainerSize() { return 1; }

    @Override
    public int getMaxStackSize() { return 1; }

    @Override
    public boolean isEmpty() { return getItem(0).isEmpty(); }

    @Override
    public ItemStack getItem(int slot) {
        refresh();
        return view;
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // Needs the sockets to be editable and takes single items only.
        return editable.getAsBoolean() && accepts.test(stack) && stack.getCount() == 1;
    }

    @Override
    public boolean stillValid(Player player) {
        return editable.getAsBoolean();
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        refresh();
        if (!editable.getAsBoolean()) {
            return ItemStack.EMPTY;
        }
        // Split changes view in place; setChanged then stores the smaller (possibly empty) view
        // back in the carrier.
        ItemStack out = view.split(count);
        setChanged();
        // extracted stacks lose their side binding
        if (armSide >= 0 && !out.isEmpty()) {
            out.remove(ArmWeaponSlots.SIDE.get());
        }
        return out;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return removeItem(slot, 1);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        refresh();
        // An empty stack is always allowed so the socket can be cleared, provided it is editable.
        if (editable.getAsBoolean() && (stack.isEmpty() || (accepts.test(stack) && stack.getCount() == 1))) {
            // stamp this socket's side onto the inserted stack
            view = armSide >= 0 ? ArmWeaponSlots.bind(stack, armSide) : stack;
            setChanged();
        }
    }

    @Override
    public void setChanged() {
        if (!editable.getAsBoolean()) {
            return;
        }
        ItemStack current = chest.get();
        // A stale view must not overwrite another carrier's contents, so the edit is dropped.
        if (current != bound) {
            // carrier was replaced: rebind instead of writing the old view into the new carrier
            refresh();
            return;
        }
        // rebuild the carrier's contents with the view at the first matching position
        java.util.List<ItemStack> contents = new ArrayList<>(
                bound.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY).allItemsCopyStream().toList());
        int index = -1;
        for (int i = 0; i < contents.size(); i++) {
            if (matches.test(contents.get(i))) {
                index = i;
                break;
            }
        }
        // An existing match is overwritten in place, even with EMPTY, so the slot count stays
        // fixed; otherwise a non-empty view takes the first empty slot or is appended.
        if (index >= 0) {
            contents.set(index, view.copy());
        } else if (!view.isEmpty()) {
            int empty = -1;
            for (int i = 0; i < contents.size(); i++) {
                if (contents.get(i).isEmpty()) {
                    empty = i;
                    break;
                }
            }
            if (empty >= 0) {
                contents.set(empty, view.copy());
            } else {
                contents.add(view.copy());
            }
        }
        // The new component is kept so that the next refresh sees it as the current one and does
        // not rebuild the view.
        component = ItemContainerContents.fromItems(contents);
        bound.set(DataComponents.CONTAINER, component);
        // re-clamp capacity modules after the contents changed
        CapacityModules.clamp(bound);
        changed.run();
    }

    @Override
    public void clearContent() {
        setItem(0, ItemStack.EMPTY);
    }
}
