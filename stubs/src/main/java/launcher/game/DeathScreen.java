// Part of the stand-in host: the client's death screen, where a dead player presses Respawn.
package launcher.game;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** A player who has died asks the server to respawn it, as the game's death screen does when Respawn is pressed. */
final class DeathScreen {
    private DeathScreen() {
    }

    /** Respawns each logged-in player that is dead; the session goes on with the new player. */
    static void respawnDead(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.isDeadOrDying()) server.getPlayerList().respawn(player, false, Entity.RemovalReason.KILLED);
        }
    }
}
