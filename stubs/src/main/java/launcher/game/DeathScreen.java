// Part of the stand-in host: the client's death screen, where a dead player presses Respawn.
package launcher.game;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** A player who has died asks the server to respawn it, as the game's death screen does when Respawn is pressed. */
final class DeathScreen {
    private DeathScreen() {
    }

    /**
     * Respawns each logged-in player that is dead; the session goes on with the new player. In
     * single-player the client then takes the server's respawn as the game's client does.
     */
    static void respawnDead(MinecraftServer server, boolean client) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!player.isDeadOrDying()) continue;
            ServerPlayer fresh = server.getPlayerList().respawn(player, false, Entity.RemovalReason.KILLED);
            if (client) respawnLocal(fresh);
        }
    }

    /**
     * The client's part of the respawn: the old local player leaves the client's level and a new
     * one, with the old one's id, takes its place where the server put the player.
     */
    private static void respawnLocal(ServerPlayer fresh) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer old = minecraft.player;
        old.remove(Entity.RemovalReason.DISCARDED);
        LocalPlayer local = new LocalPlayer(minecraft.level, fresh.getGameProfile());
        local.setId(old.getId());
        local.setPos(fresh.getX(), fresh.getY(), fresh.getZ());
        minecraft.player = local;
        minecraft.level.addEntity(local);
    }
}
