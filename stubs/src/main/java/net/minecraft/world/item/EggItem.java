// Stand-in for Minecraft's EggItem: only the members Fenvilia uses.
package net.minecraft.world.item;

/**
 * Unlike the game's egg, this one is not thrown on use.
 */
public class EggItem extends net.minecraft.world.item.Item {
    public EggItem(Item.Properties properties) {
        super(properties);
    }
}
