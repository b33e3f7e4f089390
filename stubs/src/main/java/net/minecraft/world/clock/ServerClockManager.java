// Stand-in for Minecraft's ServerClockManager: only the members Fenvilia uses.
package net.minecraft.world.clock;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;

/** Runs the server's world clocks: each clock of the world clock registry counts ticks at its rate. */
public class ServerClockManager {
    private final net.minecraft.server.MinecraftServer server;
    private final Map<Holder<WorldClock>, Clock> clocks = new HashMap<>();

    /** A clock's time: whole ticks and the part of a tick a rate other than 1 leaves over. */
    private static final class Clock {
        private long totalTicks;
        private float partialTick;
        private final float rate = 1.0F;
    }

    public ServerClockManager(net.minecraft.server.MinecraftServer server) {
        this.server = server;
    }

    /** One server tick of the clocks: each moves on by its rate. */
    public void tick() {
        for (Holder<WorldClock> clock : Registry.forKey(Registries.WORLD_CLOCK).listElements().toList()) {
            advance(clock, clock(clock).rate);
        }
    }

    /** Moves the clock on by {@code rate} ticks; a fraction carries over, a negative rate turns it back. */
    private void advance(Holder<WorldClock> clock, float rate) {
        Clock state = clock(clock);
        float ticks = state.partialTick + rate;
        long whole = (long) Math.floor(ticks);
        state.totalTicks += whole;
        state.partialTick = ticks - whole;
    }

    private Clock clock(Holder<WorldClock> clock) {
        return clocks.computeIfAbsent(clock, key -> new Clock());
    }

    /** The ticks the clock has counted. */
    public long getTotalTicks(Holder<WorldClock> clock) {
        return clock(clock).totalTicks;
    }

    /** Sets the clock's time, as {@code /time set} does. */
    public void setTotalTicks(Holder<WorldClock> clock, long ticks) {
        clock(clock).totalTicks = ticks;
        clock(clock).partialTick = 0.0F;
    }

    /** A packet that brings a client's clocks up to date. */
    public net.minecraft.network.protocol.game.ClientboundSetTimePacket createFullSyncPacket() {
        Map<Holder<WorldClock>, Long> times = new HashMap<>();
        clocks.forEach((clock, state) -> times.put(clock, state.totalTicks));
        return new net.minecraft.network.protocol.game.ClientboundSetTimePacket(server.overworld().getGameTime(), times);
    }
}
