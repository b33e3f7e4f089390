// Stand-in for Minecraft's BlockPlaceContext: only the members Fenvilia uses.
package net.minecraft.world.item.context;

public class BlockPlaceContext {
}
