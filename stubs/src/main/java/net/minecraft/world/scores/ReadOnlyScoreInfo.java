// Stand-in for Minecraft's ReadOnlyScoreInfo: only the members Fenvilia uses.
package net.minecraft.world.scores;

/** A score that can be read. */
public interface ReadOnlyScoreInfo {
    int value();
}
