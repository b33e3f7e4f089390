// Stand-in for Minecraft's CraftingInput: only the members Fenvilia uses.
package net.minecraft.world.item.crafting;

public class CraftingInput {
}
