// Stand-in for Minecraft's ScoreAccess (a writable score of one holder in one objective): only the members Fenvilia uses.
package net.minecraft.world.scores;

/** A score that can be changed. */
public interface ScoreAccess {
    void set(int value);
}
