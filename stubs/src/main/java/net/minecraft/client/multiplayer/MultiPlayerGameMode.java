// Stand-in for Minecraft's MultiPlayerGameMode: only the members Fenvilia uses.
package net.minecraft.client.multiplayer;

/** The local player's interaction state: whether a block is being broken. */
public class MultiPlayerGameMode {
    private boolean destroying;

    public boolean isDestroying() {
        return destroying;
    }

    public void stopDestroyBlock() {
        destroying = false;
    }

    /** Tells the server a menu button was clicked; the stand-in has no connection. */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
    }
}
