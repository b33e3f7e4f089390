// Stand-in for Minecraft's DispenserBlock: only the members Fenvilia uses.
package net.minecraft.world.level.block;

public abstract class DispenserBlock extends net.minecraft.world.level.block.BaseEntityBlock {
    private static final java.util.Set<net.minecraft.world.item.Item> PROJECTILE_ITEMS = new java.util.HashSet<>();

    /** Makes dispensers shoot the item as a projectile. */
    public static void registerProjectileBehavior(net.minecraft.world.level.ItemLike item) {
        PROJECTILE_ITEMS.add(item.asItem());
    }

    protected DispenserBlock(Properties properties) {
        super(properties);
    }

}
