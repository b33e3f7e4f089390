// Stand-in for Minecraft's GameType: only the members Fenvilia uses.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR
}
