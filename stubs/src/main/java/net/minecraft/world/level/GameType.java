// Stand-in for Minecraft's GameType: only the members Fenvilia uses.
package net.minecraft.world.level;

public class GameType {
}
