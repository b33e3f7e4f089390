// Stand-in for Minecraft's GameRuleCategory: only the members Fenvilia uses.
package net.minecraft.world.level.gamerules;

public class GameRuleCategory {
}
