// Stand-in for Minecraft's SlotDisplayContext: only the members Fenvilia uses.
package net.minecraft.world.item.crafting.display;

public class SlotDisplayContext {
}
