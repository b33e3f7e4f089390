// Stand-in for Curios' CuriosApi: only the members Fenvilia uses.
package top.theillusivec4.curios.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import top.theillusivec4.curios.api.event.CurioChangeEvent;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * Entry point to the curio inventories. Each living entity gets an inventory on first use; every
 * slot type in it has a single slot, made the first time the type is asked for. Putting a
 * different stack into a slot posts {@link CurioChangeEvent.Item}.
 */
public final class CuriosApi {
    private static final Map<LivingEntity, ICuriosItemHandler> INVENTORIES = Collections.synchronizedMap(new WeakHashMap<>());

    private CuriosApi() {
    }

    /**
     * Whether the stack worn in the slot may be taken off, asked before a curio comes off: the item's
     * own answer, unless a listener of the can-unequip event gives another.
     */
    public static boolean canUnequip(SlotContext slotContext, ItemStack stack) {
        boolean allowed = !(stack.getItem() instanceof top.theillusivec4.curios.api.type.capability.ICurioItem curio) || curio.canUnequip(slotContext, stack);
        Boolean result = NeoForge.EVENT_BUS.post(new top.theillusivec4.curios.api.event.CurioCanUnequipEvent(slotContext, stack)).getUnequipResult();
        return result == null ? allowed : result;
    }

    /** The entity's curio inventory. */
    public static Optional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        if (entity == null) return Optional.empty();
        return Optional.of(INVENTORIES.computeIfAbsent(entity, Inventory::new));
    }

    private static final class Inventory implements ICuriosItemHandler {
        private final LivingEntity entity;
        private final Map<String, ICurioStacksHandler> curios = new LinkedHashMap<>();

        Inventory(LivingEntity entity) {
            this.entity = entity;
        }

        @Override
        public Map<String, ICurioStacksHandler> getCurios() {
            return Collections.unmodifiableMap(curios);
        }

        @Override
        public Optional<ICurioStacksHandler> getStacksHandler(String identifier) {
            return Optional.of(curios.computeIfAbsent(identifier, id -> {
                Stacks stacks = new Stacks(entity, id);
                return () -> stacks;
            }));
        }
    }

    private static final class Stacks implements IDynamicStackHandler {
        private final LivingEntity entity;
        private final String identifier;
        private final ItemStack[] stacks = {ItemStack.EMPTY};

        Stacks(LivingEntity entity, String identifier) {
            this.entity = entity;
            this.identifier = identifier;
        }

        @Override
        public int getSlots() {
            return stacks.length;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return stacks[slot];
        }

        @Override
        public void setStackInSlot(int slot, ItemStack stack) {
            ItemStack old = stacks[slot];
            stacks[slot] = stack;
            if (!ItemStack.matches(old, stack)) {
                NeoForge.EVENT_BUS.post(new CurioChangeEvent.Item(entity, new SlotContext(identifier, entity, slot, false, true), old, stack));
            }
        }
    }
}
