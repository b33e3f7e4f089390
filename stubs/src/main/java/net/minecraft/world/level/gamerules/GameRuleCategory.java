// Stand-in for Minecraft's GameRuleCategory: only the members Fenvilia uses.
package net.minecraft.world.level.gamerules;

public class GameRuleCategory {
    public static final GameRuleCategory PLAYER = new GameRuleCategory("player");
    public static final GameRuleCategory MOBS = new GameRuleCategory("mobs");

    private final String name;

    private GameRuleCategory(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
