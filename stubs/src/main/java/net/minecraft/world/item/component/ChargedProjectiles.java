// Stand-in for Minecraft's ChargedProjectiles: only the members Fenvilia uses.
package net.minecraft.world.item.component;

/** The projectiles loaded into a crossbow. */
public final class ChargedProjectiles {
    public static final ChargedProjectiles EMPTY = new ChargedProjectiles(java.util.List.of());

    private final java.util.List<net.minecraft.world.item.ItemStack> items;

    private ChargedProjectiles(java.util.List<net.minecraft.world.item.ItemStack> items) {
        this.items = java.util.List.copyOf(items);
    }

    /** The given projectiles, loaded. */
    public static ChargedProjectiles of(java.util.List<net.minecraft.world.item.ItemStack> items) {
        return new ChargedProjectiles(items.stream().map(net.minecraft.world.item.ItemStack::copy).toList());
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    /** Copies of the loaded projectiles. */
    public java.util.List<net.minecraft.world.item.ItemStack> itemCopies() {
        return items.stream().map(net.minecraft.world.item.ItemStack::copy).toList();
    }
}
