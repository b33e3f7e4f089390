// Stand-in for NeoForge's OnDatapackSyncEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event;

public class OnDatapackSyncEvent {
    private final net.minecraft.server.players.PlayerList playerList;
    private final net.minecraft.server.level.ServerPlayer player;

    /** Data is sent to one joining player, or to everyone ({@code player} null) after a reload. */
    public OnDatapackSyncEvent(net.minecraft.server.players.PlayerList playerList, net.minecraft.server.level.ServerPlayer player) {
        this.playerList = playerList;
        this.player = player;
    }

    public net.minecraft.server.players.PlayerList getPlayerList() { return playerList; }
    /** The player synced, or null for everyone. */
    public net.minecraft.server.level.ServerPlayer getPlayer() { return player; }
}
