/*
 * Builds a container menu over a companion's equipment and inventory. open runs on the server and
 * sends the companion's entity id, and the TYPE factory reads that id on the client to find the
 * same entity. The six gear slots read and write the companion's equipment directly, the next 36
 * slots are the companion's inventory, and the player's inventory starts at OWNER_START. Every
 * click and shift-move is checked again with stillValid.
 */
package net.fenvilia.entity;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.Equippable;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Menu opened by shift-using an owned companion: six equipment slots plus the companion's four-row inventory. */
public final class CompanionEquipmentMenu extends AbstractContainerMenu {
    private static final DeferredRegister<MenuType<?>> TYPES =
            DeferredRegister.create(Registries.MENU, "fenvilia");
    public static final DeferredHolder<MenuType<?>, MenuType<CompanionEquipmentMenu>> TYPE = TYPES.register(
            "companion_equipment", () -> IMenuTypeExtension.create((id, inv, buffer) ->
                    new CompanionEquipmentMenu(id, inv, (HumanoidCompanion) inv.player.level()
                            .getEntity(buffer.readVarInt()))));
    private static final EquipmentSlot[] EQUIPMENT = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS,
            EquipmentSlot.FEET, EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND
    };
    /**
     * Menu slots 0 to 3 are armour and 4 and 5 are the hands. OWNER_START 42 is the 6 gear slots
     * plus 4 rows of 9 companion slots, which is where the player's slots begin.
     */
    public static final int MAIN_HAND = 4;
    public static final int OWNER_START = 42;
    public final HumanoidCompanion companion;

    public static void register(IEventBus bus) {
        TYPES.register(bus);
    }

    public static boolean open(HumanoidCompanion mob, Player owner) {
        if (!mob.usesEquipment() || !mob.isOwnedBy(owner)) return false;
        if (!owner.isShiftKeyDown()) return false;
        // Only the server opens the menu, and it does not reopen it if this player is already
        // viewing this companion. True is still returned on both sides once the checks pass.
        if (owner instanceof ServerPlayer server
                && (!(server.containerMenu instanceof CompanionEquipmentMenu open)
                    || open.companion != mob)) {
            server.openMenu(new SimpleMenuProvider(
                    (id, inv, player) -> new CompanionEquipmentMenu(id, inv, mob), mob.equipmentTitle()),
                    buffer -> buffer.writeVarInt(mob.getId()));
        }
        return true;
    }

    public CompanionEquipmentMenu(int id, Inventory inventory, HumanoidCompanion mob) {
        super(TYPE.get(), id);
        companion = mob;
        // The container's own storage is unused: every call goes straight to the mob's slots, so
        // changes made through the menu and changes made to the mob stay in step.
        Container gear = new SimpleContainer(EQUIPMENT.length) {
            @Override
            public ItemStack getItem(int slot) {
                return mob.getItemBySlot(EQUIPMENT[slot]);
            }

            @Override
            public void setItem(int slot, ItemStack stack) {
                mob.setItemSlot(EQUIPMENT[slot], stack);
                // A drop chance of 1 makes the death-drop roll always succeed for items placed
                // here.
                mob.setDropChance(EQUIPMENT[slot], 1F);
                setChanged();
            }

            @Override
            public ItemStack removeItem(int slot, int count) {
                // getItem returns the mob's live stack, so split shrinks the equipped item in
                // place.
                ItemStack result = getItem(slot).split(count);
                setChanged();
                return result;
            }

            @Override
            public ItemStack removeItemNoUpdate(int slot) {
                ItemStack old = getItem(slot);
                setItem(slot, ItemStack.EMPTY);
                return old;
            }

            @Override
            public boolean isEmpty() {
                for (EquipmentSlot slot : EQUIPMENT) {
                    if (!mob.getItemBySlot(slot).isEmpty()) return false;
                }
                return true;
            }

            @Override
            public void clearContent() {
                for (int i = 0; i < EQUIPMENT.length; i++) setItem(i, ItemStack.EMPTY);
            }
        };
        for (int i = 0; i < EQUIPMENT.length; i++) {
            int n = i;
            // Armour forms a column at x 8, y 18 to 72. The two hand slots sit side by side at y
            // 72, starting from x 134.
            addSlot(new Slot(gear, i, i < 4 ? 8 : 134 + (i - 4) * 18, i < 4 ? 18 + i * 18 : 72) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    // Hand slots accept anything and hold up to 64. Armour slots hold one item,
                    // and only an item whose Equippable component names that exact slot.
                    if (n >= 4) return true;
                    Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
                    return equippable != null && equippable.slot() == EQUIPMENT[n];
                }

                @Override
                public int getMaxStackSize() {
                    return n < 4 ? 1 : 64;
                }
            });
        }
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(mob.inventory(), row * 9 + col, 8 + col * 18, 102 + row * 18));
            }
        }
        addStandardInventorySlots(inventory, 8, 192);
        // Paired with removed, which clears the viewer flag set here.
        mob.equipmentViewer(inventory.player, true);
    }

    @Override
    public boolean stillValid(Player player) {
        // 64 is a squared distance, which gives an 8 block reach.
        return companion != null && companion.isAlive() && companion.level() == player.level()
                && companion.usesEquipment() && companion.isOwnedBy(player)
                && player.distanceToSqr(companion) < 64D;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        if (companion != null) companion.equipmentViewer(player, false);
    }

    @Override
    public void clicked(int slot, int button, ContainerInput input, Player player) {
        if (stillValid(player)) super.clicked(slot, button, input, player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int id) {
        if (!stillValid(player) || id < 0 || id >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(id);
        ItemStack stack = slot.getItem();
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack original = stack.copy();
        // Stacks from the companion side go to the player's slots, filling from the last slot
        // backwards.
        if (id < OWNER_START) {
            if (!moveItemStackTo(stack, OWNER_START, slots.size(), true)) return ItemStack.EMPTY;
        } else {
            boolean moved = false;
            // Player stacks try each armour slot that accepts them, then the companion inventory;
            // hand slots are never a shift-move target. Returning EMPTY when nothing moved ends
            // the move, while the copied original signals that something moved.
            for (int i = 0; i < EQUIPMENT.length - 2 && !stack.isEmpty(); i++) {
                if (slots.get(i).mayPlace(stack)) moved |= moveItemStackTo(stack, i, i + 1, false);
            }
            if (!stack.isEmpty()) {
                moved |= moveItemStackTo(stack, EQUIPMENT.length, OWNER_START, false);
            }
            if (!moved) return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        slot.onTake(player, stack);
        return original;
    }
}
