// Stand-in for Minecraft's ArmorSlot: only the members Fenvilia uses.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A menu slot for one armour piece of its owner: takes only items worn in that equipment slot, one at a time. */
class ArmorSlot extends Slot {
    private final LivingEntity owner;
    private final EquipmentSlot slot;

    ArmorSlot(Container container, LivingEntity owner, EquipmentSlot slot, int index, int x, int y) {
        super(container, index, x, y);
        this.owner = owner;
        this.slot = slot;
    }

    @Override
    public int getMaxStackSize() {
        return 1;
    }

    /** Only items equippable in this slot fit. */
    @Override
    public boolean mayPlace(ItemStack stack) {
        var equippable = stack.get(net.minecraft.core.component.DataComponents.EQUIPPABLE);
        return equippable != null && equippable.slot() == slot;
    }

    @Override
    public boolean mayPickup(Player player) {
        // Any piece may be taken here; Minecraft refuses a piece with curse of binding outside
        // creative.
        return super.mayPickup(player);
    }
}
