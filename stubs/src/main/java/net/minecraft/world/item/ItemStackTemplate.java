// Stand-in for Minecraft's ItemStackTemplate: only the members Fenvilia uses.
package net.minecraft.world.item;

public class ItemStackTemplate {
}
