/*
 * Restores an inventory to a saved layout by gathering matching items from its own other slots and
 * from extra storages, and writes nothing unless every storage is unchanged since planning. A
 * Snapshot holds the wanted layout, and reconcile builds a Plan whose constructor does all the
 * moving on copies and counts the items moved. commit then compares each live container with its
 * planning copy and writes every changed slot.
 */
package net.fenvilia.power.spacetime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.fenvilia.power.SpaceTimeTeleportation;
import net.threetag.palladium.power.PowerUtil;

/** Capacity-checked atomic inventory reconciliation across accessible storage. */
public final class ResourceLedger {
    private ResourceLedger() {
    }

    /** Container plus the revalidation that prevents committing into stale references. */
    public record Endpoint(Container container, BooleanSupplier accessible) {
        public Endpoint {
            Objects.requireNonNull(container);
            Objects.requireNonNull(accessible);
        }
    }

    /**
     * The check passes only while the target is not removed, the server's player list still maps
     * its UUID to this same object, and either the actor is the target or the target holds no
     * SpaceTimeTeleportation.POWER instance.
     */
    public static Endpoint player(ServerPlayer actor, ServerPlayer target) {
        return new Endpoint(target.getInventory(), () -> !target.isRemoved()
                && target.level().getServer().getPlayerList().getPlayer(target.getUUID()) == target
                && (actor == target || PowerUtil.getPowerHandler(target).getPowerInstance(SpaceTimeTeleportation.POWER) == null));
    }

    public static Endpoint barrel(ServerLevel level, BlockPos pos) {
        // Keeps an immutable copy so that later changes to a mutable pos cannot shift the check;
        // storage other than a barrel block entity throws IllegalArgumentException.
        BlockPos fixed = pos.immutable();
        BlockEntity entity = level.getBlockEntity(fixed);
        if (entity instanceof BarrelBlockEntity container) {
            return new Endpoint(container, () -> !container.isRemoved() && level.hasChunkAt(fixed)
                    && level.getBlockEntity(fixed) == container);
        }
        throw new IllegalArgumentException("Unadapted storage");
    }

    /** Copy of an inventory's contents, used as the layout to restore later. */
    public static final class Snapshot {
        private final List<ItemStack> wanted;

        public Snapshot(Container inventory) {
            wanted = copy(inventory);
        }

        List<ItemStack> contents() {
            return wanted;
        }

        /** Plans restoring this snapshot into the target, drawing items from the target and the accessible donors. */
        public Plan reconcile(Endpoint target, List<Endpoint> recoverable) {
            return new Plan(target, wanted, recoverable);
        }
    }

    private static List<ItemStack> copy(Container inventory) {
        ArrayList<ItemStack> stacks = new ArrayList<>();
        for (int i = 0; i < inventory.getContainerSize(); i++) stacks.add(inventory.getItem(i).copy());
        return stacks;
    }

    private static boolean same(ItemStack first, ItemStack second) {
        return ItemStack.matches(first, second);
    }

    /**
     * One storage in a plan: before is the copy that commit compares the live container with, and
     * after is an independent copy that the plan edits and commit writes.
     */
    private static final class Storage {
        final Endpoint endpoint;
        final List<ItemStack> before;
        final List<ItemStack> after;

        Storage(Endpoint endpoint) {
            this.endpoint = endpoint;
            before = copy(endpoint.container);
            after = before.stream().map(ItemStack::copy).collect(Collectors.toCollection(ArrayList::new));
        }
    }

    public static final class Plan {
        private final List<Storage> storage = new ArrayList<>();
        private boolean used;
        private int moved;

        private Plan(Endpoint target, List<ItemStack> wanted, List<Endpoint> donors) {
            // Snapshot and target must have the same slot count, since wanted slot i is matched to
            // target slot i.
            if (target.container.getContainerSize() != wanted.size()) throw new IllegalArgumentException("Inventory size changed");
            // Containers are compared by identity, so a container reached through several
            // endpoints, or the target again, is planned only once; donors failing their check are
            // left out.
            var seen = Collections.newSetFromMap(new IdentityHashMap<Container, Boolean>());
            storage.add(new Storage(target));
            seen.add(target.container);
            for (Endpoint donor : donors) if (donor.accessible.getAsBoolean() && seen.add(donor.container)) storage.add(new Storage(donor));
            Storage destination = storage.getFirst();
            for (int slot = 0; slot < wanted.size(); slot++) {
                ItemStack need = wanted.get(slot);
                ItemStack present = destination.after.get(slot);
                // Skips slots that want nothing and slots holding a different item or components,
                // which are never cleared to make room.
                if (need.isEmpty() || !present.isEmpty() && !ItemStack.isSameItemSameComponents(need, present)) continue;
                // This is the amount still missing, capped by the stack limit: wanting 10 torches
                // with 3 present and a limit of 64 gives 7, and a zero or negative result takes
                // nothing.
                int count = Math.min(need.getCount(), target.container.getMaxStackSize(need)) - present.getCount();
                for (Storage donor : storage) for (int from = 0; from < donor.after.size() && count > 0; from++) {
                    // Searches the target first, then the donors in order; within the target it
                    // never takes from the slot being filled or from a slot holding the same item
                    // its own wanted entry asks for.
                    if (donor == destination) {
                        if (from == slot) continue;
                        ItemStack reserved = wanted.get(from);
                        if (!reserved.isEmpty() && ItemStack.isSameItemSameComponents(reserved, donor.after.get(from)))
                            continue;
                    }
                    ItemStack stack = donor.after.get(from);
                    if (!ItemStack.isSameItemSameComponents(need, stack) || stack.isEmpty()) continue;
                    int amount = Math.min(count, stack.getCount());
                    if (present.isEmpty()) {
                        present = stack.copyWithCount(amount);
                        destination.after.set(slot, present);
                    } else {
                        present.grow(amount);
                    }
                    stack.shrink(amount);
                    count -= amount;
                    moved += amount;
                }
            }
        }

        public int moved() {
            return moved;
        }

        public boolean commit() {
            // The plan is marked used before checking, so even a failed commit cannot be retried.
            if (used) return false;
            used = true;
            for (Storage s : storage) {
                // All checks run before any write: if any storage is inaccessible, resized or
                // differs in a slot from its planning copy, commit returns false and no container
                // is touched.
                if (!s.endpoint.accessible.getAsBoolean() || s.endpoint.container.getContainerSize() != s.before.size())
                    return false;
                for (int i = 0; i < s.before.size(); i++) if (!same(s.before.get(i), s.endpoint.container.getItem(i)))
                    return false;
            }
            // Clears every changed slot in all storages before writing any, then writes copies so
            // the plan's own stacks never enter a container.
            for (Storage s : storage)
                for (int i = 0; i < s.after.size(); i++)
                    if (!same(s.before.get(i), s.after.get(i))) s.endpoint.container.setItem(i, ItemStack.EMPTY);
            for (Storage s : storage) {
                for (int i = 0; i < s.after.size(); i++)
                    if (!same(s.before.get(i), s.after.get(i))) s.endpoint.container.setItem(i, s.after.get(i).copy());
                s.endpoint.container.setChanged();
            }
            return true;
        }
    }
}
