// Stand-in for Minecraft's Difficulty: only the members Fenvilia uses.
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL, EASY, NORMAL, HARD
}
