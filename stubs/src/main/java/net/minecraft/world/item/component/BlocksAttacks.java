// Stand-in for Minecraft's BlocksAttacks: only the members Fenvilia uses.
package net.minecraft.world.item.component;

public class BlocksAttacks {
}
