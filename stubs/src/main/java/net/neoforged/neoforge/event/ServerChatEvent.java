// Stand-in for NeoForge's ServerChatEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event;

public class ServerChatEvent {
    private final net.minecraft.server.level.ServerPlayer player;
    private final String rawText;
    private boolean canceled;

    /** A player sent a chat message; cancelling keeps it from being broadcast. */
    public ServerChatEvent(net.minecraft.server.level.ServerPlayer player, String rawText) {
        this.player = player;
        this.rawText = rawText;
    }

    public net.minecraft.server.level.ServerPlayer getPlayer() { return player; }
    public String getRawText() { return rawText; }
    public boolean isCanceled() { return canceled; }
    public void setCanceled(boolean canceled) { this.canceled = canceled; }
}
