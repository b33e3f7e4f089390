// Stand-in for Minecraft's ScheduledTick: only the members Fenvilia uses.
package net.minecraft.world.ticks;

import net.minecraft.core.BlockPos;

/** A tick of {@code type} due at {@code pos} on game time {@code triggerTick}. */
public record ScheduledTick<T>(T type, BlockPos pos, long triggerTick, TickPriority priority, long subTickOrder) {
    /** The same tick as a delay counted from {@code now}, as it is saved with its chunk. */
    public SavedTick<T> toSavedTick(long now) {
        return new SavedTick<>(type, pos, (int) (triggerTick - now), priority);
    }
}
