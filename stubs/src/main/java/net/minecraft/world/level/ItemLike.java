// Stand-in for Minecraft's ItemLike: only the members Fenvilia uses.
package net.minecraft.world.level;

public interface ItemLike {
    net.minecraft.world.item.Item asItem();
}
