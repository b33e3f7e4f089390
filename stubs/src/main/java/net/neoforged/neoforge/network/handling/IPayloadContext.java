// Stand-in for NeoForge's IPayloadContext: only the members Fenvilia uses.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

/** What a payload handler knows about the message it handles. */
public interface IPayloadContext {
    /** The player that sent (on the server) or received (on the client) the payload. */
    Player player();

    /** Runs the task on the game thread. */
    CompletableFuture<Void> enqueueWork(Runnable task);

    /** Sends a payload back to the other side. */
    void reply(CustomPacketPayload payload);
}
