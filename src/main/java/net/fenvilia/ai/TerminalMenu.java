/*
 * Opens an AI terminal screen at a block position, with the terminal's chip slot beside the
 * player's inventory. On the server, each broadcastChanges recomputes fourteen synced values from
 * the terminal and asks its index to refresh every 20 ticks while terminal.contact holds. The
 * values cover workspace size, index counts and flags, production progress and link state. The
 * chip slot takes and gives up only chips owned by the viewing player. Actions and staying open
 * both require no EMP, stasis or frozen block.
 */
package net.fenvilia.ai;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.fenvilia.power.ElectromagneticPulse;
import net.fenvilia.power.SerumEffects;
import net.fenvilia.power.StasisControl;

public final class TerminalMenu extends AbstractContainerMenu {
    private static final DeferredRegister<MenuType<?>> TYPES = DeferredRegister.create(Registries.MENU, "fenvilia");
    public static final DeferredHolder<MenuType<?>, MenuType<TerminalMenu>> TYPE = TYPES.register("ai_terminal",
            () -> IMenuTypeExtension.create((id, inv, buf) -> new TerminalMenu(id, inv, buf.readBlockPos())));

    public final BlockPos pos;
    public final AITerminal terminal;
    private final Player owner;
    private final Level sessionLevel;
    private final ContainerData data = new SimpleContainerData(14);

    public TerminalMenu(int id, Inventory inv, BlockPos pos) {
        super(TYPE.get(), id);
        this.pos = pos;
        this.owner = inv.player;
        this.sessionLevel = owner.level();
        // Null when no AITerminal is at the position. The menu then uses a detached one-slot
        // container and sends no values.
        this.terminal = owner.level().getBlockEntity(pos) instanceof AITerminal t ? t : null;
        // The server edits the terminal's real slot, so items placed here go straight into the
        // block entity.
        SimpleContainer container = owner.level().isClientSide() || terminal == null ? new SimpleContainer(1) : terminal.slot;
        addSlot(new Slot(container, 0, 281, 40) {
            @Override public boolean mayPlace(ItemStack stack) {
                // The client sees only its local slot, so it checks that the slot is empty; the
                // server checks the terminal's chip directly.
                return AIAccess.bound(stack) && AIComponents.ownedBy(stack, owner.getUUID())
                        && (owner.level().isClientSide()
                        ? !hasItem()
                        : terminal != null && terminal.chip().isEmpty()) && usable(owner);
            }

            @Override public boolean mayPickup(Player p) {
                return p == owner && AIComponents.ownedBy(getItem(), p.getUUID()) && usable(p);
            }

            @Override public int getMaxStackSize() { return 1; }
        });
        addStandardInventorySlots(inv, 8, 166);
        addDataSlots(data);
    }

    public static void register(IEventBus bus) { TYPES.register(bus); }

    public boolean usable(Player p) {
        return p.isAlive() && (terminal == null || !terminal.empBlocked())
                && !StasisControl.itemsBlocked(p) && !p.hasEffect(SerumEffects.FROZEN)
                && !ElectromagneticPulse.blocksDevices(p);
    }

    public int value(int index) { return data.get(index); }
    public ItemStack chip() { return slots.getFirst().getItem(); }

    @Override
    public void broadcastChanges() {
        if (terminal != null && !owner.level().isClientSide()) {
            // Index map: 0-2 workspace size; 3 storage entries with no work; 4 entries with other
            // work; 5 crafting tables; 6 mapping; 7 unavailable; 8 limited; 9 jobs; 10 first job's
            // cursor minus its flights; 11 its steps; 12 its flights; 13 link.
            data.set(13, AIRemote.linked(owner, terminal) ? 1 : 0);
            var workspace = terminal.workspace();
            data.set(0, workspace.width());
            data.set(1, workspace.height());
            data.set(2, workspace.depth());
            var entries = terminal.index.entries();
            data.set(3, (int) entries.stream().filter(e -> e.storage() && e.work().isEmpty()).count());
            data.set(4, (int) entries.stream().filter(e -> !e.work().isEmpty() && !e.work().equals("crafting_table")).count());
            data.set(5, (int) entries.stream().filter(e -> e.work().equals("crafting_table")).count());
            data.set(6, terminal.index.mapping() ? 1 : 0);
            data.set(7, terminal.index.unavailable());
            data.set(8, terminal.index.limited() ? 1 : 0);
            // Jobs live in overworld data and are matched by productionId. Only the first match
            // feeds the progress values, so a cursor of 7 with 2 flights reports 5.
            List<AIProductionData.Job> jobs = owner.level().getServer().overworld().getData(AIProductionData.JOBS).stream()
                    .filter(j -> j.terminal.equals(terminal.productionId())).toList();
            data.set(9, jobs.size());
            data.set(10, jobs.isEmpty() ? 0 : jobs.getFirst().cursor - jobs.getFirst().flights.size());
            data.set(12, jobs.isEmpty() ? 0 : jobs.getFirst().flights.size());
            data.set(11, jobs.isEmpty() ? 0 : jobs.getFirst().steps.size());
            // A refresh is requested at most every 20 owner ticks, and never while a mapping pass
            // runs.
            if (owner.tickCount % 20 == 0 && terminal.contact(owner) && !terminal.index.mapping()) {
                terminal.index.requestRefresh();
            }
        }
        super.broadcastChanges();
    }

    @Override public boolean stillValid(Player p) {
        // A squared distance of 256 allows 16 blocks from the block's centre. The block entity
        // must be the one captured at open, and a loaded chip must allow this player.
        return p == owner && p.level() == sessionLevel && p.isAlive() && p.level().hasChunkAt(pos)
                && p.distanceToSqr(pos.getCenter()) <= 256
                && p.level().getBlockEntity(pos) instanceof AITerminal t
                && (terminal == null || t == terminal) && (t.chip().isEmpty() || t.allowed(p))
                && usable(p);
    }
    @Override public ItemStack quickMoveStack(Player p, int index) {
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        var slot = slots.get(index);
        // mayPickup is checked first, so shift-clicking follows the same owner rule as picking up.
        if (!slot.hasItem() || !slot.mayPickup(p)) return ItemStack.EMPTY;
        var stack = slot.getItem();
        var old = stack.copy();
        // Slot 0 is the chip slot. It empties into the inventory from the end, and inventory items
        // enter it only if mayPlace allows.
        if (index == 0) {
            if (!moveItemStackTo(stack, 1, slots.size(), true)) return ItemStack.EMPTY;
        } else if (!slots.getFirst().mayPlace(stack) || !moveItemStackTo(stack, 0, 1, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY); else slot.setChanged();
        return old;
    }
}
