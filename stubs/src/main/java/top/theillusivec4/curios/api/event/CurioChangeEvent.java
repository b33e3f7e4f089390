// Stand-in for Curios' CurioChangeEvent: only the members Fenvilia uses.
package top.theillusivec4.curios.api.event;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.SlotContext;

/** Posted when what an entity wears in a curio slot changes. */
public class CurioChangeEvent {
    private final LivingEntity entity;
    private final SlotContext slotContext;

    public CurioChangeEvent(LivingEntity entity, SlotContext slotContext) {
        this.entity = entity;
        this.slotContext = slotContext;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    public SlotContext getSlotContext() {
        return slotContext;
    }

    /** The stack in the slot changed from {@code from} to {@code to}. */
    public static class Item extends CurioChangeEvent {
        private final ItemStack from;
        private final ItemStack to;

        public Item(LivingEntity entity, SlotContext slotContext, ItemStack from, ItemStack to) {
            super(entity, slotContext);
            this.from = from;
            this.to = to;
        }

        public ItemStack getFrom() {
            return from;
        }

        public ItemStack getTo() {
            return to;
        }
    }
}
