// Stand-in for Curios' ICurioItem: only the members Fenvilia uses.
package top.theillusivec4.curios.api.type.capability;

public interface ICurioItem {
    /** Called when the stack is put into a curio slot; nothing happens unless the item says so. */
    default void onEquip(top.theillusivec4.curios.api.SlotContext slotContext, net.minecraft.world.item.ItemStack prevStack, net.minecraft.world.item.ItemStack stack) {
    }

    /** Called when the stack in a curio slot changes but stays the same item; nothing happens unless the item says so. */
    default void onStateChange(top.theillusivec4.curios.api.SlotContext slotContext, net.minecraft.world.item.ItemStack prevStack, net.minecraft.world.item.ItemStack stack) {
    }

    /** Whether the worn stack may be taken off; it may unless the item says otherwise. */
    default boolean canUnequip(top.theillusivec4.curios.api.SlotContext slotContext, net.minecraft.world.item.ItemStack stack) {
        return true;
    }

}
