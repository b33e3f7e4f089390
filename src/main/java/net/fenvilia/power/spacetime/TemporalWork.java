package net.fenvilia.power.spacetime;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.level.Level;

/** Process-local per-tick budgets for temporal side effects. */
public final class TemporalWork {
    private record Budget(long tick, int remaining) {}
    private static final Map<Level, Budget> BUDGETS = new WeakHashMap<>(), SCANS = new WeakHashMap<>();
    /** Finite, process-local per-tick scan budget for {@code level}. */
    public static boolean scan(Level level) {
        // When the game time moves on, the stored budget no longer applies and the scan count
        // resets to 8192 for this level.
        var old = SCANS.get(level); int left = old != null && old.tick == level.getGameTime() ? old.remaining : 8192;
        if (left <= 0) return false;
        SCANS.put(level, new Budget(level.getGameTime(), left - 1)); return true;
    }

    private TemporalWork() {}

    /** Returns whether one extra temporal mutation may run in {@code level} during the current tick. */
    public static boolean extra(Level level) {
        var old = BUDGETS.get(level);
        // At most 2048 extra mutations per level per game tick; the count restarts on each new
        // tick.
        int left = old != null && old.tick == level.getGameTime() ? old.remaining : 2048;
        if (left <= 0) return false;
        BUDGETS.put(level, new Budget(level.getGameTime(), left - 1));
        return true;
    }
}
