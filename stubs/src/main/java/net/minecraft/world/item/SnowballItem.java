// Stand-in for Minecraft's SnowballItem: only the members Fenvilia uses.
package net.minecraft.world.item;

/**
 * Unlike Minecraft's, this stub throws nothing when used.
 */
public class SnowballItem extends net.minecraft.world.item.Item {
    public SnowballItem(Item.Properties properties) {
        super(properties);
    }
}
