// Stand-in for Minecraft's EnderpearlItem: only the members Fenvilia uses.
package net.minecraft.world.item;

/**
 * Unlike the game's pearl, this one is not thrown on use.
 */
public class EnderpearlItem extends net.minecraft.world.item.Item {
    public EnderpearlItem(Item.Properties properties) {
        super(properties);
    }
}
