// Stand-in for Curios' CurioCanUnequipEvent: only the members Fenvilia uses.
package top.theillusivec4.curios.api.event;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.SlotContext;

/** Asks whether a worn curio may be taken off; listeners may allow or forbid it. */
public class CurioCanUnequipEvent {
    private final LivingEntity entity;
    private final SlotContext slotContext;
    private final ItemStack stack;
    private Boolean unequipResult;

    public CurioCanUnequipEvent(SlotContext slotContext, ItemStack stack) {
        this.entity = slotContext.entity();
        this.slotContext = slotContext;
        this.stack = stack;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    public SlotContext getSlotContext() {
        return slotContext;
    }

    public ItemStack getStack() {
        return stack;
    }

    /** Allows (true) or forbids (false) taking the curio off, overriding the item's own answer. */
    public void setUnequipResult(boolean result) {
        unequipResult = result;
    }

    /** The listeners' answer, or null when none gave one. */
    public Boolean getUnequipResult() {
        return unequipResult;
    }

}
