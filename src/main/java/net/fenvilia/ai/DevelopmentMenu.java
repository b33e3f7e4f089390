/*
 * Runs the AI development station screen, which has a slot for an existing core, an output slot
 * and the player's inventory. The server fills four synced values: the three per-function part
 * counts and a status code. create and bind both go through produce, which takes matching plain
 * items from the player's main inventory and then places a new core or an owner-bound chip in the
 * output. Both actions refuse while the output is occupied. Anything left in either slot goes back
 * to the player when the menu closes.
 */
package net.fenvilia.ai;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.fenvilia.power.ElectromagneticPulse;
import net.fenvilia.power.SerumEffects;
import net.fenvilia.power.StasisControl;
import net.fenvilia.registry.FenviliaBlocks;

public final class DevelopmentMenu extends AbstractContainerMenu {
    private static final DeferredRegister<MenuType<?>> TYPES = DeferredRegister.create(Registries.MENU, "fenvilia");
    /**
     * The client instance gets ContainerLevelAccess.NULL, so its station check passes by default.
     * Only the server instance tests the real block.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<DevelopmentMenu>> TYPE = TYPES.register("ai_development",
            () -> IMenuTypeExtension.create((id, inv, buf) -> new DevelopmentMenu(id, inv, ContainerLevelAccess.NULL)));

    public static final int WIDTH = 330, HEIGHT = 248;
    public final SimpleContainer source = new SimpleContainer(1), output = new SimpleContainer(1);
    private final Player owner;
    private final ContainerLevelAccess access;
    private final Level level;
    /**
     * Indices 0-2 hold the per-function processor, electronics and memory counts. Index 3 holds
     * the last status: 1 missing ingredients, 2 output occupied, 3 no draft, 4 invalid core, 5
     * success.
     */
    private final ContainerData data = new SimpleContainerData(4);
    /**
     * closed is set once, in removed. mutating is true only while produce writes to inventories,
     * so usable rejects nested calls made during that time.
     */
    private boolean closed, mutating;

    public DevelopmentMenu(int id, Inventory inv, ContainerLevelAccess access) {
        super(TYPE.get(), id);
        owner = inv.player;
        level = owner.level();
        this.access = access;
        addSlot(new Slot(source, 0, 281, 40) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                // Parsed as (an AI core with an identity and no owner) or (any stack for which
                // AIAccess.bound is true).
                return stack.is(DevelopmentCosts.item("ai_core"))
                        && stack.has(AIComponents.IDENTITY.get())
                        && !stack.has(AIComponents.OWNER.get()) || AIAccess.bound(stack);
            }

            @Override
            public int getMaxStackSize() { return 1; }
        });
        addSlot(new Slot(output, 0, 281, 101) {
            @Override
            public boolean mayPlace(ItemStack stack) { return false; }
        });
        addStandardInventorySlots(inv, 8, 166);
        addDataSlots(data);
        // Costs are loaded only on the server; the client receives them through the data slots.
        if (owner instanceof ServerPlayer) {
            var price = DevelopmentCosts.forKind(AIIdentity.Kind.UTILITY);
            data.set(0, price.processors());
            data.set(1, price.electronics());
            data.set(2, price.memory());
        }
    }

    public static void register(IEventBus bus) {
        TYPES.register(bus);
    }

    /**
     * Totals come from the synced base: 3 processors per function with 2 functions shows 6.
     */
    public int cost(int functions, int part) { return data.get(part) * functions; }
    public int status() { return data.get(3); }
    private boolean blank(ItemStack stack) {
        return stack.is(DevelopmentCosts.item("ai_chip")) && !stack.has(AIComponents.IDENTITY.get())
                && !stack.has(AIComponents.OWNER.get());
    }

    private boolean usable(ServerPlayer p) {
        // Only the player who opened the menu may act, while still viewing it and not under EMP,
        // stasis or the frozen effect.
        return p == owner && p.containerMenu == this && !closed && !mutating
                && stillValid(p) && !ElectromagneticPulse.blocksDevices(p)
                && !StasisControl.itemsBlocked(p) && !p.hasEffect(SerumEffects.FROZEN);
    }

    public boolean create(ServerPlayer p, AIIdentity.Draft draft) {
        if (!usable(p)) return false;
        if (!output.isEmpty()) {
            data.set(3, 2);
            return false;
        }
        if (draft == null) {
            data.set(3, 3);
            return false;
        }
        // The cost scales with the draft's roles. The identity is created inside the supplier, so
        // only after the ingredients are confirmed.
        return produce(p, DevelopmentCosts.forRoles(draft.roles()).ingredients(), () -> {
            var result = new ItemStack(DevelopmentCosts.item("ai_core"));
            var identity = draft.create();
            result.set(AIComponents.IDENTITY.get(), identity);
            result.set(DataComponents.DYED_COLOR, new DyedItemColor(identity.color()));
            return result;
        });
    }

    public boolean bind(ServerPlayer p) {
        if (!usable(p)) return false;
        if (!output.isEmpty()) {
            data.set(3, 2);
            return false;
        }
        var core = source.getItem(0);
        var identity = core.get(AIComponents.IDENTITY.get());
        // Only an AI core with an identity and no owner can be bound. The chip copies the core's
        // identity and colour, records the player's UUID as owner and costs one blank chip. The
        // source core is left in its slot.
        if (!core.is(DevelopmentCosts.item("ai_core")) || identity == null
                || core.has(AIComponents.OWNER.get())) {
            data.set(3, 4);
            return false;
        }
        return produce(p, Map.of(DevelopmentCosts.item("ai_chip"), 1), () -> {
            var result = new ItemStack(DevelopmentCosts.item("ai_chip"));
            result.set(AIComponents.IDENTITY.get(), identity);
            result.set(AIComponents.OWNER.get(), p.getUUID());
            result.set(DataComponents.DYED_COLOR, new DyedItemColor(identity.color()));
            return result;
        });
    }

    private boolean produce(ServerPlayer p, Map<Item, Integer> ingredients, Supplier<ItemStack> result) {
        var remaining = new HashMap<>(ingredients);
        var next = new LinkedHashMap<Integer, ItemStack>();
        // Only slots 0 to 35 are scanned for ingredients.
        for (int slot = 0; slot < 36; slot++) {
            var stack = p.getInventory().getItem(slot);
            int needed = remaining.getOrDefault(stack.getItem(), 0);
            // Named, damaged, enchanted or AI-tagged stacks are skipped, so only plain items are
            // spent.
            if (needed == 0 || stack.has(DataComponents.CUSTOM_NAME)
                    || stack.isDamaged() || stack.isEnchanted()
                    || stack.has(AIComponents.IDENTITY.get()) || stack.has(AIComponents.OWNER.get())
                    || stack.is(DevelopmentCosts.item("ai_chip")) && !blank(stack)) continue;
            // Planned stacks are copies, so nothing changes until every part is found. For
            // example, needing 4 with 3 in one slot and 5 in a later one plans counts of 0 and 4.
            int count = Math.min(needed, stack.getCount());
            var after = stack.copy();
            after.shrink(count);
            next.put(slot, after);
            remaining.put(stack.getItem(), needed - count);
        }
        if (remaining.values().stream().anyMatch(n -> n > 0)) {
            data.set(3, 1);
            return false;
        }
        // The result is built before any write, so a failure there leaves the inventory as it was.
        var made = result.get();
        mutating = true;
        try {
            next.forEach((slot, stack) -> p.getInventory().setItem(slot, stack));
            output.setItem(0, made);
            p.getInventory().setChanged();
            data.set(3, 5);
            broadcastChanges();
            p.inventoryMenu.broadcastChanges();
            return true;
        } finally {
            mutating = false;
        }
    }

    @Override
    public boolean clickMenuButton(Player p, int button) {
        // Only button 1 does anything here, and only on the server, where it runs bind.
        return p instanceof ServerPlayer server && button == 1 && bind(server);
    }

    @Override
    public boolean stillValid(Player p) {
        return !closed && p == owner && p.level() == level && p.isAlive()
                && stillValid(access, p, FenviliaBlocks.AI_DEVELOPMENT_STATION.get());
    }

    @Override
    public ItemStack quickMoveStack(Player p, int index) {
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        var slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        var stack = slot.getItem();
        var original = stack.copy();
        // Slots 0 and 1 belong to the menu, and their items go into the player's inventory, filled
        // from the end. Inventory items can go only into the source slot, and only if it accepts
        // them.
        if (index < 2) {
            if (!moveItemStackTo(stack, 2, slots.size(), true)) return ItemStack.EMPTY;
        } else if (!slots.getFirst().mayPlace(stack) || !moveItemStackTo(stack, 0, 1, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY); else slot.setChanged();
        return original;
    }

    @Override
    public void removed(Player p) {
        // The guard makes closing run once, so slot contents are returned one time only.
        if (closed) return;
        closed = true;
        super.removed(p);
        if (!level.isClientSide()) {
            clearContainer(p, source);
            clearContainer(p, output);
        }
    }
}
