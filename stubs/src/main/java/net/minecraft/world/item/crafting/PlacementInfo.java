// Stand-in for Minecraft's PlacementInfo: only the members Fenvilia uses.
package net.minecraft.world.item.crafting;

public class PlacementInfo {
}
