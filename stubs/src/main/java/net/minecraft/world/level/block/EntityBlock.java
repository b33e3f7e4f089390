// Stand-in for Minecraft's EntityBlock: only the members Fenvilia uses.
package net.minecraft.world.level.block;

public interface EntityBlock {
}
