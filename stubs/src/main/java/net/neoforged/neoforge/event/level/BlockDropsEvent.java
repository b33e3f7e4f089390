// Stand-in for NeoForge's BlockDropsEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Posted when a broken block is about to drop its items and experience; cancelling drops nothing. */
public class BlockDropsEvent {
    private final ServerLevel level;
    private final BlockPos pos;
    private final BlockState state;
    private final List<ItemEntity> drops;
    private int droppedExperience;
    private boolean canceled;

    public BlockDropsEvent(ServerLevel level, BlockPos pos, BlockState state, List<ItemEntity> drops, int droppedExperience) {
        this.level = level;
        this.pos = pos;
        this.state = state;
        this.drops = drops;
        this.droppedExperience = droppedExperience;
    }

    public ServerLevel getLevel() { return level; }
    public BlockPos getPos() { return pos; }
    public BlockState getState() { return state; }
    /** The item entities to be dropped; listeners may change the list. */
    public List<ItemEntity> getDrops() { return drops; }
    public int getDroppedExperience() { return droppedExperience; }
    public boolean isCanceled() { return canceled; }
    public void setCanceled(boolean canceled) { this.canceled = canceled; }
}
