/*
 * Container menu for a cybernetic station, showing one body slot per station slot definition above
 * the player's inventory. On the server, refresh copies the station phase, the countdown,
 * stability figures and per-slot installed flags from the player into a ContainerData array, which
 * data slots sync to the client, and it replaces occupied slots' contents with display icons.
 * Clicking a body slot selects it, and the BUILD and REMOVE buttons act on that selected slot.
 * Items left in body slots that are not installed go back to the player's inventory when the menu
 * closes.
 */
package net.fenvilia.cybernetics;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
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
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.fenvilia.ai.AIImplant;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.ability.utility.MotorSkillAbility;
import net.fenvilia.registry.FenviliaRegistries;
import net.fenvilia.registry.RegistryEntries;
import net.fenvilia.registry.RegistryPlayerData;

/** Cybernetic station body menu: clicking a body slot selects it. */
public final class StationMenu extends AbstractContainerMenu {
    private static final DeferredRegister<MenuType<?>> TYPES = DeferredRegister.create(Registries.MENU, "fenvilia");
    public static final DeferredHolder<MenuType<?>, MenuType<StationMenu>> TYPE = TYPES.register("cybernetic_station", () -> IMenuTypeExtension.create((id, inv, data) -> new StationMenu(id, inv)));
    /**
     * Button ids handled by clickMenuButton; any other id yields a false result and the
     * invalid-action message.
     */
    public static final int BUILD = 100, REMOVE = 101, EXIT = 102;
    /**
     * Screen layout values; only the inventory position is used here, to place the standard
     * inventory grid.
     */
    public static final int HEIGHT = 236, INVENTORY_X = 8, INVENTORY_Y = 154, BUTTON_Y = 130;

    /**
     * The position in this list is the body slot's menu index i, and its installed flag lives at
     * data index 3 + i.
     */
    public final List<RegistryEntries.CyberneticSlot> bodySlots = CyberneticStation.slots();
    private final SimpleContainer body;
    private final ContainerData data;
    private final Player owner;

    public static void register(IEventBus bus) {
        TYPES.register(bus);
    }

    /** Builds the body grid on both sides; state reaches the client through ContainerData. */
    public StationMenu(int id, Inventory inventory) {
        super(TYPE.get(), id);
        owner = inventory.player;
        body = new SimpleContainer(bodySlots.size());
        // Data layout: 0 selected slot, 1 phase, 2 remaining, 3..2+n installed flags, then three
        // stability values. With 10 body slots the size is 16, so used percent is at 13, the
        // stability attachment at 14 and capacity at 15.
        data = new SimpleContainerData(6 + bodySlots.size());

        for (int i = 0; i < bodySlots.size(); i++) {
            int index = i;
            RegistryEntries.CyberneticSlot definition = bodySlots.get(i);
            addSlot(new Slot(body, i, definition.guiX(), definition.guiY()) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    // Accepts a stack only when the station is READY, this slot is empty of an
                    // installed part, the item maps to a registered cybernetic whose slot list
                    // contains this slot's id, and both install checks pass; an unregistered item
                    // gives false.
                    return AIImplant.installable(owner, stack) && phase() == CyberneticStation.READY && !installed(index) && FenviliaRegistries.cyberneticByItem(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()).map(part -> part.slots().contains(definition.id()) && MotorSkillAbility.canInstall(owner, part)).orElse(false);
                }

                @Override
                public boolean mayPickup(Player player) {
                    // Installed slots hold only display icons, so they cannot be taken.
                    return !installed(index);
                }

                @Override
                public int getMaxStackSize() {
                    return 1;
                }
            });
        }
        addStandardInventorySlots(inventory, INVENTORY_X, INVENTORY_Y);
        addDataSlots(data);
        // Only the server reads player state; the client gets these values through the data slots.
        if (!owner.level().isClientSide())
            refresh();
    }

    public int selected() {
        return data.get(0);
    }

    public int phase() {
        return data.get(1);
    }

    public int remaining() {
        return data.get(2);
    }

    public int stability() {
        return data.get(3 + bodySlots.size());
    }

    /** If ANY cybernetic is currently held on the cursor, take it.
     *  Otherwise, take whatever's in the selected body slot. */
    public Optional<RegistryEntries.Cybernetic> selectedCybernetic() {
        // A cursor item that maps to a cybernetic wins; otherwise the lookup falls back to the
        // item in the selected body slot.
        Optional<RegistryEntries.Cybernetic> carried = FenviliaRegistries.cyberneticByItem(
                BuiltInRegistries.ITEM.getKey(getCarried().getItem()).toString());
        return carried.isPresent() ? carried
                : FenviliaRegistries.cyberneticByItem(
                        BuiltInRegistries.ITEM.getKey(body.getItem(selected()).getItem()).toString());
    }

    public int load() {
        return data.get(4 + bodySlots.size());
    }

    public int capacity() {
        return data.get(5 + bodySlots.size());
    }

    public boolean installed(int index) {
        return data.get(3 + index) != 0;
    }

    /** Whether the item in the selected body slot is a valid, installable cybernetic. */
    public boolean canBuild() {
        // The same checks as mayPlace, applied to the selected slot's current item, except that
        // the slot-id match is not repeated here; an empty selected slot gives false.
        return AIImplant.installable(owner, body.getItem(selected())) && phase() == CyberneticStation.READY && !installed(selected()) && !body.getItem(selected()).isEmpty() && FenviliaRegistries.cyberneticByItem(BuiltInRegistries.ITEM.getKey(body.getItem(selected()).getItem()).toString()).map(part -> MotorSkillAbility.canInstall(owner, part)).orElse(false);
    }

    public boolean canRemove() {
        return phase() == CyberneticStation.READY && installed(selected());
    }

    private void refresh() {
        data.set(1, CyberneticStation.phase(owner));
        data.set(2, CyberneticStation.remaining(owner));
        data.set(3 + bodySlots.size(), CyberneticStability.usedPercent(owner));
        data.set(4 + bodySlots.size(), (Integer) PlayerAttachments.get(owner, "fenvilia:cybernetics/stability"));
        data.set(5 + bodySlots.size(), CyberneticStability.capacity(owner));
        for (int i = 0; i < bodySlots.size(); i++) {
            RegistryEntries.CyberneticSlot definition = bodySlots.get(i);
            // A nonzero value in the slot's attachment means a part is installed there.
            boolean occupied = (Integer) PlayerAttachments.get(owner, definition.attachment()) != 0;
            if (occupied) {
                Optional<RegistryEntries.Cybernetic> part = RegistryPlayerData.installedCybernetic(owner, definition.id());
                // The installed flag still holds the previous refresh's value, so a loose item in
                // a slot that has just become occupied is returned to the inventory before the
                // icon overwrites it.
                if (!installed(i) && !body.getItem(i).isEmpty())
                    owner.getInventory().placeItemBackInInventory(body.removeItemNoUpdate(i));
                // A barrier item stands in when no installed cybernetic can be found for this slot
                // id.
                ItemStack icon = part.map(p -> CyberneticItems.stack(owner, definition.id(), p)).orElseGet(() -> new ItemStack(Items.BARRIER));
                // The icon is written only when it differs, so an unchanged slot is not reset on
                // every refresh.
                if (!ItemStack.matches(icon, body.getItem(i)))
                    body.setItem(i, icon);
            } else if (installed(i))
                body.setItem(i, ItemStack.EMPTY);
            // The flag is written last, so the checks above compare against the previous state.
            data.set(3 + i, occupied ? 1 : 0);
        }
    }

    @Override
    public void broadcastChanges() {
        // Refresh runs before the sync so that clients receive values read on this same call.
        if (!owner.level().isClientSide())
            refresh();
        super.broadcastChanges();
    }

    @Override
    public boolean clickMenuButton(Player player, int button) {
        // Only the owning player's server-side clicks count, and only while stillValid holds.
        if (player != owner || !stillValid(player) || player.level().isClientSide())
            return false;
        if (button == EXIT) {
            CyberneticStation.exit(player);
            return true;
        }
        RegistryEntries.CyberneticSlot definition = bodySlots.get(selected());
        // For example, BUILD on selected slot 2 passes that slot's definition and item to
        // beginInstall; REMOVE calls beginRemove; any other id gives false.
        boolean result = button == BUILD ? CyberneticStation.beginInstall(player, definition, body.getItem(selected())) : button == REMOVE && CyberneticStation.beginRemove(player, definition);
        if (!result)
            player.sendSystemMessage(Component.translatable("message.fenvilia.station.invalid"));
        // Marks the body changed and syncs at once, so the client sees the new phase without
        // waiting for the next tick.
        body.setChanged();
        broadcastChanges();
        return result;
    }

    @Override
    public void clicked(int slot, int button, ContainerInput input, Player player) {
        if (slot >= 0 && slot < bodySlots.size()) {
            // Any click on a body slot selects it, and on an installed slot the click stops here
            // so its icon cannot be moved.
            data.set(0, slot);
            if (installed(slot)) {
                broadcastChanges();
                return;
            }
        }
        super.clicked(slot, button, input, player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = this.slots.get(index);
        // Installed body slots fail mayPickup, so shift-clicking them does nothing.
        if (!slot.hasItem() || !slot.mayPickup(player))
            return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        int size = bodySlots.size();
        // Indexes at or past the body count are inventory slots; those items go into the body
        // slots, and the first body slot holding a loose item becomes selected.
        if (index >= size) {
            if (!moveItemStackTo(stack, 0, size, false))
                return ItemStack.EMPTY;
            for (int i = 0; i < size; i++)
                if (!installed(i) && !body.getItem(i).isEmpty()) {
                    data.set(0, i);
                    break;
                }
        } else if (!moveItemStackTo(stack, size, slots.size(), true))
            return ItemStack.EMPTY;
        // Body items go back to the inventory, filling from the end of the slot range.
        slot.setChanged();
        if (stack.isEmpty())
            slot.set(ItemStack.EMPTY);
        return original;
    }

    @Override
    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        // Double-click collection skips body slots so icons and placed parts stay put.
        return slot.index >= bodySlots.size() && super.canTakeItemForPickAll(stack, slot);
    }

    @Override
    public boolean stillValid(Player player) {
        // The client always stays open; on the server the menu closes once the phase leaves READY
        // or OPERATING.
        return player == owner && (player.level().isClientSide() || CyberneticStation.phase(player) == CyberneticStation.READY || CyberneticStation.phase(player) == CyberneticStation.OPERATING);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        if (!player.level().isClientSide()) {
            // Only loose items are returned; installed slots hold icons, which are not given back.
            for (int i = 0; i < bodySlots.size(); i++)
                if (!installed(i)) {
                    ItemStack stack = body.removeItemNoUpdate(i);
                    if (!stack.isEmpty())
                        player.getInventory().placeItemBackInInventory(stack);
                }
        }
    }
}
