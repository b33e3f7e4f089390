// Stand-in for Minecraft's DeltaTracker: only the members Fenvilia uses.
package net.minecraft.client;

/** Partial tick of the frame being drawn, between 0 and 1. */
public class DeltaTracker {
    private float partialTick;
    private boolean frozen;

    public float getGameTimeDeltaPartialTick(boolean ignoreFrozen) {
        return frozen && !ignoreFrozen ? 1F : partialTick;
    }
}
