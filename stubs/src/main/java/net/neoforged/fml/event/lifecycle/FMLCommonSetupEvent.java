// Stand-in for NeoForge's FMLCommonSetupEvent: only the members Fenvilia uses.
package net.neoforged.fml.event.lifecycle;

public class FMLCommonSetupEvent {
    /**
     * Runs work that must happen on the main thread after setup. The stand-in loader posts setup
     * on the main thread already, so the work runs at once.
     */
    public java.util.concurrent.CompletableFuture<Void> enqueueWork(Runnable work) {
        return java.util.concurrent.CompletableFuture.runAsync(work, Runnable::run);
    }
}
