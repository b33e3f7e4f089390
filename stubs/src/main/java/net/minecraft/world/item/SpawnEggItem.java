// Stand-in for Minecraft's SpawnEggItem: only the members Fenvilia uses.
package net.minecraft.world.item;

public class SpawnEggItem extends net.minecraft.world.item.Item {
    public SpawnEggItem(Item.Properties properties) {
        super(properties);
    }
}
