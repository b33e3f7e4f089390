// Stand-in for Minecraft's GameRules: only the members Fenvilia uses.
package net.minecraft.world.level.gamerules;

public class GameRules {
}
