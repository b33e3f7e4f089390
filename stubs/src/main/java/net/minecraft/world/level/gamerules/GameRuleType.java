// Stand-in for Minecraft's GameRuleType: only the members Fenvilia uses.
package net.minecraft.world.level.gamerules;

public enum GameRuleType {
    BOOL,
    INT
}
