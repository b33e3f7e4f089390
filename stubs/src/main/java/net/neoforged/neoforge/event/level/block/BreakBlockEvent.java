// Stand-in for NeoForge's BreakBlockEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

/** A player about to break a block; cancelling keeps the block. */
public class BreakBlockEvent {
    private net.minecraft.world.level.Level level;

    /** A player about to break the block at {@code pos} in {@code level}. */
    public BreakBlockEvent(net.minecraft.world.level.Level level, BlockPos pos, BlockState state, Player player) {
        this(player, pos, state);
        this.level = level;
    }

    /** The level of the block, or null when it was not given. */
    public net.minecraft.world.level.Level getLevel() { return level; }

    private final Player player;
    private final BlockPos pos;
    private final BlockState state;
    private boolean canceled;
    public boolean isCanceled() { return canceled; }
    public void setCanceled(boolean canceled) { this.canceled = canceled; }

    public BreakBlockEvent(Player player, BlockPos pos, BlockState state) {
        this.player = player;
        this.pos = pos;
        this.state = state;
    }

    public Player getPlayer() { return player; }
    public BlockPos getPos() { return pos; }
    public BlockState getState() { return state; }
}
