/*
 * Reports whether a beacon with beam sections sits below a holder position with no beam-blocking
 * block above it, remembering the found beacon position between calls for the same level and
 * holder. An unloaded chunk along either scan makes the result false.
 */
package net.fenvilia.research;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BeaconBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Checks for an active, unobstructed beacon beam below a holder position, caching the found beacon. */
public final class BeaconProbe {
    private ServerLevel cachedLevel;
    private BlockPos cachedHolder;
    private BlockPos candidate;

    public boolean active(ServerLevel level, BlockPos holder) {
        // Moving to another holder or level discards the remembered beacon; the holder is stored
        // immutable in case a mutable position was passed.
        if (cachedLevel != level || !holder.equals(cachedHolder)) {
            cachedLevel = level;
            cachedHolder = holder.immutable();
            candidate = null;
        }

        if (level.isOutsideBuildHeight(holder) || !level.hasChunkAt(holder)) {
            return false;
        }

        // A remembered beacon that was broken or replaced triggers a fresh downward scan.
        if (candidate != null
                && !(level.getBlockEntity(candidate) instanceof BeaconBlockEntity)) {
            candidate = null;
        }
        if (candidate == null) {
            var scanned = holder.mutable();
            // Scans from just below the holder down to the minimum build height and stops at the
            // first beacon block entity.
            for (int y = holder.getY() - 1; y >= level.getMinY(); y--) {
                scanned.setY(y);
                if (!level.hasChunkAt(scanned)) return false;
                if (level.getBlockEntity(scanned) instanceof BeaconBlockEntity) {
                    candidate = scanned.immutable();
                    break;
                }
            }
        }
        if (candidate == null
                || !(level.getBlockEntity(candidate) instanceof BeaconBlockEntity beacon)
                || beacon.getBeamSections().isEmpty()) {
            candidate = null;
            return false;
        }

        BlockPos.MutableBlockPos above = candidate.mutable();
        for (int y = candidate.getY() + 1; y <= level.getMaxY(); y++) {
            above.setY(y);
            if (!level.hasChunkAt(above)) return false;
            BlockState state = level.getBlockState(above);
            // A block blocks the beam only when it has no colour multiplier, dampens light by 15
            // or more and is not bedrock; such a block also forgets the beacon, forcing a rescan
            // on the next call.
            if (state.getBeaconColorMultiplier(level, above, candidate) == null
                    && state.getLightDampening() >= 15 && !state.is(Blocks.BEDROCK)) {
                candidate = null;
                return false;
            }
        }
        return true;
    }
}
