// Stand-in for Minecraft's FuelValues: only the members Fenvilia uses.
package net.minecraft.world.level.block.entity;

/** How long each fuel item burns in a furnace, in ticks. */
public final class FuelValues {
    private final java.util.Map<net.minecraft.world.item.Item, Integer> values;

    public FuelValues(java.util.Map<net.minecraft.world.item.Item, Integer> values) {
        this.values = java.util.Map.copyOf(values);
    }

    /** Ticks the stack's item burns for; 0 when it is no fuel. */
    public int burnDuration(net.minecraft.world.item.ItemStack stack) {
        return stack.isEmpty() ? 0 : values.getOrDefault(stack.getItem(), 0);
    }
}
