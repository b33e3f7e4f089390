// Stand-in for Minecraft's LevelChunkTicks: only the members Fenvilia uses.
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

/** The ticks pending in one chunk, for blocks or for fluids. */
public class LevelChunkTicks<T> {
    private final List<ScheduledTick<T>> ticks = new ArrayList<>();

    /** Adds a tick, unless one of the same type is already due at the same position. */
    public void schedule(ScheduledTick<T> tick) {
        for (ScheduledTick<T> existing : ticks) {
            if (existing.type() == tick.type() && existing.pos().equals(tick.pos())) return;
        }
        ticks.add(tick);
    }

    /** Drops every pending tick that matches. */
    public void removeIf(Predicate<ScheduledTick<T>> filter) {
        ticks.removeIf(filter);
    }

    /** The pending ticks, in the order they were scheduled. */
    public Stream<ScheduledTick<T>> getAll() {
        return List.copyOf(ticks).stream();
    }

    /**
     * Turns ticks loaded with the chunk into ticks due from {@code now}. Chunks of the stand-in
     * are never read from disk, so every tick is already held unpacked.
     */
    public void unpack(long now) {
    }

    /** Removes and returns the ticks due by {@code gameTime}, earliest first. */
    public List<ScheduledTick<T>> drainDue(long gameTime) {
        List<ScheduledTick<T>> due = new ArrayList<>();
        for (ScheduledTick<T> tick : ticks) if (tick.triggerTick() <= gameTime) due.add(tick);
        ticks.removeAll(due);
        due.sort(java.util.Comparator.comparingLong(ScheduledTick<T>::triggerTick)
                .thenComparing(ScheduledTick::priority).thenComparingLong(ScheduledTick::subTickOrder));
        return due;
    }
}
