// Stand-in for Minecraft's ScoreAccess (a writable score of one holder in one objective): only the members Fenvilia uses.
package net.minecraft.world.scores;

/** A score that can be changed. */
public interface ScoreAccess {
    int get();

    void set(int value);

    /** Adds to the score. */
    default void add(int amount) {
        set(get() + amount);
    }
}
