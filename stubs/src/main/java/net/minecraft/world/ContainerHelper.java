// Stand-in for Minecraft's ContainerHelper: only the members Fenvilia uses.
package net.minecraft.world;

public class ContainerHelper {
    /** Splits up to {@code amount} off the slot; an empty stack when the slot is out of range or empty. */
    public static net.minecraft.world.item.ItemStack removeItem(java.util.List<net.minecraft.world.item.ItemStack> stacks, int slot, int amount) {
        return slot >= 0 && slot < stacks.size() && !stacks.get(slot).isEmpty() && amount > 0
                ? stacks.get(slot).split(amount) : net.minecraft.world.item.ItemStack.EMPTY;
    }

    /** Takes the whole slot, leaving it empty. */
    public static net.minecraft.world.item.ItemStack takeItem(java.util.List<net.minecraft.world.item.ItemStack> stacks, int slot) {
        if (slot < 0 || slot >= stacks.size()) return net.minecraft.world.item.ItemStack.EMPTY;
        return stacks.set(slot, net.minecraft.world.item.ItemStack.EMPTY);
    }

}
