/*
 * Checks WorldChanges.relocate, which applies a map from source to destination positions as one
 * batch. It returns true after making every move, or false with the world unchanged. A destination
 * must be empty or vacated within the same batch, two sources may not share a destination, a
 * position the predicate rejects refuses the batch, and an empty map is refused. level() places
 * obsidian at A and ice at B.
 */
package net.fenvilia.power.spacetime;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import net.fenvilia.TestGame;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class WorldChangesTest {
    private static final BlockPos A = new BlockPos(0, 64, 0), B = new BlockPos(1, 64, 0), C = new BlockPos(2, 64, 0);

    private static ServerLevel level() {
        ServerLevel level = TestGame.server().overworld();
        level.setBlock(A, Blocks.OBSIDIAN.defaultBlockState(), 3);
        level.setBlock(B, Blocks.ICE.defaultBlockState(), 3);
        return level;
    }

    @Test
    void blocksMoveIntoAirAndSwapPlacesInOneBatch() {
        ServerLevel level = level();
        assertTrue(WorldChanges.relocate(level, Map.of(A, C), p -> true, null, false));
        assertTrue(level.getBlockState(A).isAir());
        assertTrue(level.getBlockState(C).is(Blocks.OBSIDIAN));
        // A destination that is itself vacated in the same batch may be filled.
        assertTrue(WorldChanges.relocate(level, Map.of(B, C, C, B), p -> true, null, false));
        assertTrue(level.getBlockState(B).is(Blocks.OBSIDIAN));
        assertTrue(level.getBlockState(C).is(Blocks.ICE));
    }

    @Test
    void aRefusedBatchLeavesTheWorldUntouched() {
        ServerLevel level = level();
        // Occupied destination, two blocks into one place, a position outside the field, nothing to move.
        assertFalse(WorldChanges.relocate(level, Map.of(A, B), p -> true, null, false));
        assertFalse(WorldChanges.relocate(level, Map.of(A, C, B, C), p -> true, null, false));
        assertFalse(WorldChanges.relocate(level, Map.of(A, C), p -> !p.equals(C), null, false));
        assertFalse(WorldChanges.relocate(level, Map.of(), p -> true, null, false));
        assertTrue(level.getBlockState(A).is(Blocks.OBSIDIAN));
        assertTrue(level.getBlockState(B).is(Blocks.ICE));
        assertTrue(level.getBlockState(C).isAir());
    }
}
