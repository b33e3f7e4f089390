// Stand-in for NeoForge's BlockEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.level;

public class BlockEvent {
    /** An entity about to place a block; cancelling stops it. */
    public static class EntityPlaceEvent {
        private final net.minecraft.world.entity.Entity entity;
        private final net.minecraft.core.BlockPos pos;
        private final net.minecraft.world.level.block.state.BlockState placedBlock;
        private boolean canceled;
        public boolean isCanceled() { return canceled; }
        public void setCanceled(boolean canceled) { this.canceled = canceled; }

        private net.minecraft.world.level.block.state.BlockState placedAgainst;
        private net.neoforged.neoforge.common.util.BlockSnapshot blockSnapshot;

        /** {@code entity} placed the block now at the snapshot's position, against {@code placedAgainst}. */
        public EntityPlaceEvent(net.neoforged.neoforge.common.util.BlockSnapshot blockSnapshot,
                net.minecraft.world.level.block.state.BlockState placedAgainst, net.minecraft.world.entity.Entity entity) {
            this(entity, blockSnapshot.getPos(), blockSnapshot.getLevel().getBlockState(blockSnapshot.getPos()));
            this.blockSnapshot = blockSnapshot;
            this.placedAgainst = placedAgainst;
        }

        public EntityPlaceEvent(net.minecraft.world.entity.Entity entity, net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState placedBlock) {
            this.entity = entity;
            this.pos = pos;
            this.placedBlock = placedBlock;
        }

        /** The placing entity, or null. */
        public net.minecraft.world.entity.Entity getEntity() { return entity; }

        /** Where the block is placed. */
        public net.minecraft.core.BlockPos getPos() { return pos; }

        /** The level of the placement: the snapshot's, or else the placing entity's. */
        public net.minecraft.world.level.Level getLevel() {
            // Gives null when built with neither a snapshot nor an entity, unlike NeoForge's
            // event, which keeps the level it is given.
            return blockSnapshot != null ? blockSnapshot.getLevel() : entity == null ? null : entity.level();
        }
    }
}
