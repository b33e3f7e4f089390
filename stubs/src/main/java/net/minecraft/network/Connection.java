// Stand-in for Minecraft's Connection: only the members Fenvilia uses.
package net.minecraft.network;

/** The network link of one player; it stays open as long as the player is connected. */
public class Connection {
    private boolean connected = true;

    public boolean isConnected() {
        // This is always true here; the game asks the channel.
        return connected;
    }
}
