// Stand-in for Minecraft's ItemDisplayContext: only the members Fenvilia uses.
package net.minecraft.world.item;

public class ItemDisplayContext {
}
