// Stand-in for Minecraft's ItemContainerContents: only the members Fenvilia uses.
package net.minecraft.world.item.component;

public class ItemContainerContents {
}
