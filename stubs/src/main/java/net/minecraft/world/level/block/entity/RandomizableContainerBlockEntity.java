// Stand-in for Minecraft's RandomizableContainerBlockEntity: only the members Fenvilia uses.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** A container block entity that may be filled from a loot table when first opened. */
public abstract class RandomizableContainerBlockEntity extends BaseContainerBlockEntity {
    /** The loot table that still has to fill the container, or null once filled (or when it has none). */
    protected net.minecraft.resources.ResourceKey<?> lootTable;

    public net.minecraft.resources.ResourceKey<?> getLootTable() {
        return lootTable;
    }

    protected RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
