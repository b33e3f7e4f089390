// Stand-in for NeoForge's FMLClientSetupEvent: only the members Fenvilia uses.
package net.neoforged.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;

/** Posted once while the client sets up; queued work runs on the main thread. */
public class FMLClientSetupEvent {
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        // Runs the work at once on the posting thread; NeoForge defers queued work until the event
        // is done.
        return CompletableFuture.runAsync(work, Runnable::run);
    }
}
