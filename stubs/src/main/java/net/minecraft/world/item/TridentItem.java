// Stand-in for Minecraft's TridentItem: only the members Fenvilia uses.
package net.minecraft.world.item;

/**
 * Unlike Minecraft's, this stub cannot be charged or thrown.
 */
public class TridentItem extends net.minecraft.world.item.Item {
    public TridentItem(Item.Properties properties) {
        super(properties);
    }
}
