// Stand-in for Minecraft's GameMasterBlock: only the members Fenvilia uses.
package net.minecraft.world.level.block;

public interface GameMasterBlock {
}
