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

    /** Tells the server a menu button was clicked. */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        launcher.game.Payloads.handleOnServer(connection -> connection.handleContainerButtonClick(containerId, buttonId));
    }
}
