// Stand-in for Minecraft's GameRuleTypeVisitor: only the members Fenvilia uses.
package net.minecraft.world.level.gamerules;

public class GameRuleTypeVisitor {
}
