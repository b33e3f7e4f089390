/*
 * Backs the dressing-station screen: four one-item suit-part slots above the player's inventory,
 * bound to the station's block entity. The station kind (base, Mark4 or Mark6) is fixed at
 * construction from the block at the position and decides which parts each slot accepts. The
 * client builds the menu from a position and flag read from the open packet, while the server
 * inspects the block itself. Both sides open the storage on construction, and removed closes it
 * once.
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

/** Container menu for the four suit-part slots of a dressing station. */
public final class DressingMenu extends AbstractContainerMenu {
    private static final DeferredRegister<MenuType<?>> TYPES = DeferredRegister.create(Registries.MENU, "fenvilia");

    public static final DeferredHolder<MenuType<?>, MenuType<DressingMenu>> TYPE =
            TYPES.register("exosuit_dressing", () -> IMenuTypeExtension.create((id, inv, buf) ->
                    new DressingMenu(id, inv, buf.readBlockPos(), buf.readBoolean())));

    private final Container storage;
    private final Player owner;
    /**
     * Set only when the flag is true and the block is not a Platform-3 block, so Mark6 always
     * takes precedence.
     */
    private final boolean mark4;
    private final boolean mark6;
    /**
     * Makes removed call stopOpen only once and makes stillValid fail from then on.
     */
    private boolean closed;

    /** Platform-II uses the same 4-slot storage but its own station and accepted parts. */
    public boolean mark4() { return mark4; }

    public boolean mark6() { return mark6; }

    private boolean accepts(ItemStack stack, int part) {
        return mark6 ? Mark6DressingStation.valid(stack, part)
            : mark4 ? Mark4DressingStation.valid(stack, part)
            : DressingStation.valid(stack, part);
    }

    public static void register(IEventBus bus) {
        TYPES.register(bus);
    }

    public DressingMenu(int id, Inventory inv, BlockPos pos) {
        // Server-side entry point: a Platform-II block at the position selects the Mark4 rules.
        this(id, inv, pos, inv.player.level().getBlockState(pos).getBlock() instanceof DressingPlatform2Block);
    }

    public DressingMenu(int id, Inventory inv, BlockPos pos, boolean mark4) {
        super(TYPE.get(), id);
        this.owner = inv.player;
        this.mark6 = owner.level().getBlockState(pos).getBlock() instanceof DressingPlatform3Block;
        this.mark4 = mark4 && !mark6;
        var blockEntity = owner.level().getBlockEntity(pos);
        // Any other block entity, or none, leaves a detached four-slot container, so the slots
        // still work but are held by no block entity.
        this.storage = blockEntity instanceof DressingStation station ? station
            : blockEntity instanceof Mark4DressingStation mark4Station ? mark4Station
            : blockEntity instanceof Mark6DressingStation mark6Station ? mark6Station : new SimpleContainer(4);
        storage.startOpen(owner);

        for (int i = 0; i < 4; i++) {
            int part = i;
            // The slots sit in one row at x 52, 96, 140 and 184, and each slot index equals its
            // part number, 0 to 3.
            addSlot(new Slot(storage, i, 52 + i * 44, 55) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return accepts(stack, part) && storage.canPlaceItem(part, stack);
                }

                @Override
                public boolean mayPickup(Player player) {
                    // The client always allows pickup; the server uses the storage's own reach
                    // check.
                    return player.level().isClientSide() || storage.stillValid(player);
                }

                @Override
                public int getMaxStackSize() {
                    return 1;
                }
            });
        }
        // The standard inventory slots come next, so every menu index from 4 upward belongs to the
        // player.
        addStandardInventorySlots(inv, 61, 130);
    }

    @Override
    public boolean stillValid(Player player) {
        // Only the player who opened the menu can use it, and only until it is closed.
        return !closed && player == owner
            && (player.level().isClientSide() || storage.stillValid(player));
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (!stillValid(player) || index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        var source = slots.get(index);
        if (!source.mayPickup(player)) return ItemStack.EMPTY;
        var stack = source.getItem();
        var copy = stack.copy();
        if (index < 4) {
            // Part slots empty into the player's slots, filling from the end of that range first.
            if (!moveItemStackTo(stack, 4, slots.size(), true)) return ItemStack.EMPTY;
        } else {
            int target = -1;
            // The loop keeps overwriting target, so the highest-numbered part that accepts the
            // stack wins; a stack that no part accepts is not moved.
            for (int part = 0; part < 4; part++) if (accepts(stack, part)) target = part;
            if (target < 0 || !moveItemStackTo(stack, target, target + 1, false)) return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) source.set(ItemStack.EMPTY);
        else source.setChanged();
        return copy;
    }

    @Override
    public void removed(Player player) {
        if (!closed) {
            closed = true;
            storage.stopOpen(player);
        }
        super.removed(player);
    }
}
