/*
 * Runs a server-checked dismantling screen. A player puts an item in the single input slot, the
 * server asks DismantlingRecipes for a preview, and the returned items appear in nine read-only
 * ghost slots. Four synced data slots carry a revision counter, status, warnings and the required
 * input count to the client. To confirm, the client clicks a menu button whose id must equal the
 * current revision; the server then re-previews, compares, and fits the returns into copies of the
 * 36 inventory slots before it changes anything. The mutating flag stops refreshes during that
 * write, and the closed flag makes removal run once.
 */
package net.fenvilia.power.dismantle;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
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
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.SerumEffects;
import net.fenvilia.power.StasisControl;
import net.fenvilia.power.ability.utility.PreventActionsAbility;
import net.threetag.palladium.entity.data.PalladiumEntityData;
import net.threetag.palladium.entity.data.PalladiumEntityDataTypes;

/**
 * Server-validated dismantling menu.
 * One input slot, nine ghost return slots.
 */
public final class DismantleMenu extends AbstractContainerMenu {
    private static final DeferredRegister<MenuType<?>> TYPES =
            DeferredRegister.create(Registries.MENU, "fenvilia");
    public static final DeferredHolder<MenuType<?>, MenuType<DismantleMenu>> TYPE =
            TYPES.register("dismantle", () -> IMenuTypeExtension.create(
                    (containerId, inventory, buffer) -> new DismantleMenu(containerId, inventory)));

    /**
     * The player fixed at construction; stillValid rejects every other player.
     */
    private final Player owner;
    private final Level level;
    /**
     * Set on the first removal, so later removals and validity checks fail.
     */
    private boolean closed;
    /**
     * True only while a confirmed dismantle writes the input and inventory, so the input's change
     * hook does not refresh halfway through.
     */
    private boolean mutating;
    /**
     * Null until the first server refresh, and it stays null on the client, so the client never
     * passes clickMenuButton.
     */
    private DismantlingRecipes.Preview preview;
    /**
     * A copy of the input at the last refresh, used to detect input changes that did not trigger a
     * refresh.
     */
    private ItemStack expected = ItemStack.EMPTY;
    /**
     * Slot 0 is the revision, 1 the status, 2 the warnings and 3 the required count, all synced to
     * the client.
     */
    private final ContainerData data = new SimpleContainerData(4);

    public final SimpleContainer input = new SimpleContainer(1) {
        @Override
        public void setChanged() {
            super.setChanged();
            // Any server-side change to the input, such as a placed or taken stack, recomputes the
            // preview at once.
            if (!mutating && owner instanceof ServerPlayer) refresh();
        }
    };
    /**
     * Holds display copies of the preview returns only; the slots built below block all placing
     * and taking.
     */
    public final SimpleContainer ghosts = new SimpleContainer(9);

    public static void register(final IEventBus bus) {
        TYPES.register(bus);
        final IEventBus game = NeoForge.EVENT_BUS;
        // Clears the recipe data held by DismantlingRecipes when the server stops, so nothing
        // carries over to the next server.
        game.addListener((final ServerStoppedEvent ignored) -> DismantlingRecipes.clear());
        game.addListener((final OnDatapackSyncEvent event) -> {
            // A null player means the sync goes to all players, as after a reload, rather than to
            // one joining player, so only then is the recipe data cleared.
            if (event.getPlayer() == null) DismantlingRecipes.clear();
        });
    }

    public DismantleMenu(final int containerId, final Inventory playerInventory) {
        super(TYPE.get(), containerId);
        owner = playerInventory.player;
        level = owner.level();
        // Menu slot index 0.
        addSlot(new Slot(input, 0, 26, 43));
        for (int i = 0; i < 9; i++) {
            // Menu slots 1 to 9 form a 3 by 3 grid 18 pixels apart. For example, i = 4 gives
            // column 1 and row 1, at (104, 43).
            addSlot(new Slot(ghosts, i, 86 + i % 3 * 18, 25 + i / 3 * 18) {
                @Override
                public boolean mayPlace(final ItemStack stack) {
                    return false;
                }

                @Override
                public boolean mayPickup(final Player player) {
                    return false;
                }
            });
        }
        // Adds the player's inventory as menu slots 10 onward, which quickMoveStack and the
        // ghost-slot checks depend on.
        addStandardInventorySlots(playerInventory, 28, 164);
        addDataSlots(data);
        // Only the server computes a preview; the client reads the synced data slots.
        if (owner instanceof ServerPlayer) refresh();
    }

    /**
     * These getters return the synced values, so on the client they show the last state the server
     * sent.
     */
    public int revision() {
        return data.get(0);
    }

    public int status() {
        return data.get(1);
    }

    public int warnings() {
        return data.get(2);
    }

    public int required() {
        return data.get(3);
    }

    /**
     * Every condition must hold: the player is alive, not blocked by stasis input or item limits,
     * the FROZEN effect or PreventActionsAbility, and has an unlocked DismantleAbility whose power
     * is in their superpower handler.
     */
    public static boolean access(final Player player) {
        return player.isAlive()
                && !StasisControl.abilityInputBlocked(player)
                && !StasisControl.itemsBlocked(player)
                && !player.hasEffect(SerumEffects.FROZEN)
                && !PreventActionsAbility.blocked(player)
                && AbilityLookup.anyMatch(player, DismantleAbility.class,
                instance -> instance.isUnlocked()
                        && PalladiumEntityData.get(player, PalladiumEntityDataTypes.SUPERPOWER_HANDLER.get())
                        .has(instance.getPowerInstance().getPower()));
    }

    private void refresh() {
        // Skips the client and any call made during a commit, which refreshes once afterward.
        if (!(owner instanceof ServerPlayer player) || mutating) return;
        preview = DismantlingRecipes.preview(player, input.getItem(0));
        expected = input.getItem(0).copy();
        ghosts.clearContent();
        // Shows at most nine returns, one per ghost slot, each as a copy so the preview's stacks
        // are never shared with the container.
        for (int i = 0; i < preview.returns().size() && i < 9; i++) {
            ghosts.setItem(i, preview.returns().get(i).copy());
        }
        // The revision wraps within 1 to 32766: 0 becomes 1, and 32766 becomes 1. Any older button
        // id then fails the revision match.
        data.set(0, revision() % 32766 + 1);
        data.set(1, preview.status());
        data.set(2, preview.warnings());
        data.set(3, preview.required());
    }

    @Override
    public void broadcastChanges() {
        // Catches input changes that bypassed setChanged before the data slots are sent.
        if (owner instanceof ServerPlayer && !ItemStack.matches(expected, input.getItem(0))) refresh();
        super.broadcastChanges();
    }

    @Override
    public boolean stillValid(final Player player) {
        // The client checks only ownership, level and closed. The server also checks access on
        // each call, so losing the ability or being frozen ends the menu.
        return !closed && player == owner && player.level() == level && (level.isClientSide() || access(player));
    }

    @Override
    public boolean clickMenuButton(final Player player, final int requestedRevision) {
        // The button id must equal the current revision, so a click made against an older preview
        // is refused.
        if (!(player instanceof ServerPlayer serverPlayer) || serverPlayer.containerMenu != this
                || !stillValid(serverPlayer) || mutating || requestedRevision != revision()
                || preview == null || !preview.ready()) return false;
        final DismantlingRecipes.Preview current =
                DismantlingRecipes.preview(serverPlayer, input.getItem(0));
        // The preview is computed again and must match the shown one exactly, and the route must
        // still be valid. Otherwise the server resends fresh state and does nothing.
        if (!ItemStack.matches(expected, input.getItem(0)) || !same(preview, current) || !current.ready()
                || !DismantlingRecipes.valid(serverPlayer, current.route())) {
            refresh();
            broadcastChanges();
            return false;
        }
        // Works on copies of inventory slots 0 to 35, so a return that does not fit leaves the
        // real inventory untouched.
        final List<ItemStack> inventory = new ArrayList<>();
        for (int i = 0; i < 36; i++) inventory.add(serverPlayer.getInventory().getItem(i).copy());
        for (final ItemStack result : current.returns())
            if (!insert(inventory, result.copy())) {
                // When a return does not fit, the status is reported as 5 and nothing is consumed.
                data.set(1, 5);
                broadcastChanges();
                return false;
            }
        // The input shrink and inventory writes happen under the mutating flag, and the finally
        // block clears it even if a write throws.
        mutating = true;
        try {
            final ItemStack remaining = input.getItem(0).copy();
            // Removes exactly the batch size the recipe requires, leaving any surplus in the
            // input.
            remaining.shrink(current.required());
            input.setItem(0, remaining);
            for (int i = 0; i < 36; i++) serverPlayer.getInventory().setItem(i, inventory.get(i));
            serverPlayer.getInventory().setChanged();
        } finally {
            mutating = false;
        }
        // Refreshes once after the commit, so the preview reflects the remaining input and the
        // revision advances.
        refresh();
        broadcastChanges();
        // Also syncs the player's own inventory menu, since the inventory was written directly.
        serverPlayer.inventoryMenu.broadcastChanges();
        return true;
    }

    private static boolean same(final DismantlingRecipes.Preview first,
                                final DismantlingRecipes.Preview second) {
        // Two previews match only with non-null routes of the same id, the same required count and
        // warnings, and returns that match stack for stack in order.
        if (first.route() == null || second.route() == null
                || !first.route().id().equals(second.route().id())
                || first.required() != second.required()
                || first.warnings() != second.warnings()
                || first.returns().size() != second.returns().size()) return false;
        for (int i = 0; i < first.returns().size(); i++) {
            if (!ItemStack.matches(first.returns().get(i), second.returns().get(i))) return false;
        }
        return true;
    }

    private static boolean insert(final List<ItemStack> slots, final ItemStack stack) {
        for (final ItemStack slot : slots) {
            // The first pass only tops up existing stacks of the same item and components. For
            // example, 20 items into a slot holding 60 of 64 moves 4, leaving 16.
            if (slot.isEmpty() || !ItemStack.isSameItemSameComponents(slot, stack)) continue;
            final int capacity = Math.min(stack.getCount(),
                    Math.max(0, slot.getMaxStackSize() - slot.getCount()));
            slot.grow(capacity);
            stack.shrink(capacity);
            if (stack.isEmpty()) return true;
        }
        // The second pass fills empty slots in order, at most one max stack each, so the leftover
        // 16 land in the first empty slot.
        for (int i = 0; i < slots.size(); i++) {
            if (!slots.get(i).isEmpty()) continue;
            final int placed = Math.min(stack.getCount(), stack.getMaxStackSize());
            slots.set(i, stack.copyWithCount(placed));
            stack.shrink(placed);
            if (stack.isEmpty()) return true;
        }
        // The result is false if the slots cannot hold the whole stack. The caller then discards
        // the copies, so the partial changes made here are not kept.
        return stack.isEmpty();
    }

    @Override
    public void clicked(final int slotId,
                        final int button,
                        final ContainerInput action,
                        final Player player) {
        // Ignores clicks on ghost slots 1 to 9, and every click once the menu is no longer valid.
        if (slotId >= 1 && slotId <= 9 || !stillValid(player)) return;
        super.clicked(slotId, button, action, player);
    }

    @Override
    public ItemStack quickMoveStack(final Player player, final int index) {
        if (!stillValid(player) || index < 0 || index >= slots.size() || index >= 1 && index <= 9)
            return ItemStack.EMPTY;
        final Slot slot = slots.get(index);
        final ItemStack stack = slot.getItem();
        final ItemStack copy = stack.copy();
        // Shift-clicking the input moves it into the player slots, filling from the last slot
        // backward. Shift-clicking a player slot can only move into the input slot.
        if (!moveItemStackTo(stack, index == 0 ? 10 : 0,
                index == 0 ? slots.size() : 1, index == 0)) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        return copy;
    }

    @Override
    public void removed(final Player player) {
        // Makes removal run once even if it is called again.
        if (closed) return;
        closed = true;
        super.removed(player);
        // On the server, returns the input item to the player through clearContainer so it is not
        // lost. The ghost contents are only display copies and are just discarded.
        if (!level.isClientSide()) clearContainer(player, input);
        ghosts.clearContent();
    }
}
