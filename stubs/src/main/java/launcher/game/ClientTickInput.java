// Part of the stand-in host: the client's input events of each client tick, posted for the local player as the game posts them.
package launcher.game;

import java.util.List;
import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;

/** The events the client posts each tick while its player is in the world. */
final class ClientTickInput {
    private ClientTickInput() {
    }

    /**
     * The mouse's turn of the player (the cinematic camera off, as in the default options), then
     * the player's movement input as read this tick; none without a player.
     */
    static List<Object> events() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) return List.of();
        return List.of(new CalculatePlayerTurnEvent(false), new MovementInputUpdateEvent(minecraft.player, minecraft.player.input));
    }
}
