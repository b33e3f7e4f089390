// Stand-in for NeoForge's MovementInputUpdateEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.player.ClientInput;
import net.minecraft.world.entity.player.Player;

/** Posted after the local player's movement input is read; listeners may change it. */
public class MovementInputUpdateEvent {
    private final Player entity;
    private final ClientInput input;

    public MovementInputUpdateEvent(Player entity, ClientInput input) {
        this.entity = entity;
        this.input = input;
    }

    public Player getEntity() { return entity; }
    public ClientInput getInput() { return input; }
}
