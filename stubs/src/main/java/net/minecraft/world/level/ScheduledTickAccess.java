// Stand-in for Minecraft's ScheduledTickAccess: only the members Fenvilia uses.
package net.minecraft.world.level;

public interface ScheduledTickAccess {
    /** Schedules a tick of {@code block} at {@code pos}, {@code delay} game ticks from now. */
    void scheduleTick(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.Block block, int delay);
}
