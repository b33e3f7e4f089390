// Stand-in for Minecraft's ThrowablePotionItem: only the members Fenvilia uses.
package net.minecraft.world.item;

/**
 * Unlike Minecraft's, this stub throws nothing when used.
 */
public class ThrowablePotionItem extends net.minecraft.world.item.Item {
    public ThrowablePotionItem(Item.Properties properties) {
        super(properties);
    }
}
