// Stand-in for Minecraft's ExperienceBottleItem: only the members Fenvilia uses.
package net.minecraft.world.item;

/**
 * Unlike the game's bottle, this one is not thrown on use.
 */
public class ExperienceBottleItem extends net.minecraft.world.item.Item {
    public ExperienceBottleItem(Item.Properties properties) {
        super(properties);
    }
}
