// Stand-in for Minecraft's AxeItem: only the members Fenvilia uses.
package net.minecraft.world.item;

/**
 * Unlike the game's axe, this one strips nothing: using it on a block passes.
 */
public class AxeItem extends net.minecraft.world.item.Item {
    public AxeItem(Item.Properties properties) {
        super(properties);
    }
}
