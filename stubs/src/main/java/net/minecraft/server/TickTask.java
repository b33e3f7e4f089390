// Stand-in for Minecraft's TickTask: only the members Fenvilia uses.
package net.minecraft.server;

/** A task queued on the server for a given tick. */
public class TickTask implements Runnable {
    /**
     * Never read, so the task runs whenever the queue is drained, whatever its tick.
     */
    private final int tick;
    private final Runnable runnable;

    public TickTask(int tick, Runnable runnable) {
        this.tick = tick;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        runnable.run();
    }
}
