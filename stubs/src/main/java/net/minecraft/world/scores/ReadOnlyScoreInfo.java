// Stand-in for Minecraft's ReadOnlyScoreInfo: only the members Fenvilia uses.
package net.minecraft.world.scores;

public class ReadOnlyScoreInfo {
}
