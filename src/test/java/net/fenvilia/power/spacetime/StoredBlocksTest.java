/*
 * Checks StoredBlocks.take, which lifts blocks out of the world into handles that can later put
 * each block back at its old place or elsewhere, but only once. take is all-or-nothing: if any
 * listed block cannot be taken, it returns empty and leaves every block where it was. canTake
 * answers the same question for a single position. actor logs in a player and places obsidian at A
 * and ice at B.
 */
package net.fenvilia.power.spacetime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.fenvilia.TestGame;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class StoredBlocksTest {
    private static final BlockPos A = new BlockPos(3, 64, 3), B = new BlockPos(4, 64, 3), C = new BlockPos(5, 64, 3);

    private static ServerPlayer actor() {
        ServerPlayer player = TestGame.player(TestGame.server(), "Mover", new ArrayList<>());
        ServerLevel level = player.level();
        level.setBlock(A, Blocks.OBSIDIAN.defaultBlockState(), 3);
        level.setBlock(B, Blocks.ICE.defaultBlockState(), 3);
        return player;
    }

    @Test
    void takenBlocksLeaveTheWorldAndTheirReceiptsPutThemBackOnce() {
        ServerPlayer player = actor();
        ServerLevel level = player.level();
        // Only the two solid blocks yield handles, in list order, so index 1 holds B's ice.
        var handles = StoredBlocks.take(level, player, List.of(A, B, C), 400, 1).orElseThrow();
        // The air cell is an address, not cargo.
        assertEquals(2, handles.size());
        assertTrue(level.getBlockState(A).isAir());
        assertTrue(level.getBlockState(B).isAir());
        assertTrue(handles.get(1).state().is(Blocks.ICE));
        // Placing elsewhere needs an empty cell unless replacing.
        level.setBlock(C, Blocks.OBSIDIAN.defaultBlockState(), 3);
        // C now holds obsidian, so a non-replacing restore there fails and the receipt stays
        // active.
        assertFalse(handles.get(1).restore(C, false));
        assertTrue(handles.get(1).active());
        // The empty cell above B accepts the ice, which uses up that receipt.
        assertTrue(handles.get(1).restore(new BlockPos(4, 65, 3), false));
        assertTrue(level.getBlockState(new BlockPos(4, 65, 3)).is(Blocks.ICE));
        assertTrue(handles.getFirst().restoreOriginal());
        assertTrue(level.getBlockState(A).is(Blocks.OBSIDIAN));
        // The obsidian receipt has already been used, so restoring it again fails.
        assertFalse(handles.getFirst().restoreOriginal());
        assertFalse(handles.get(1).active());
    }

    @Test
    void aBatchWithAnUnbreakableOrTooHardBlockTakesNothing() {
        ServerPlayer player = actor();
        ServerLevel level = player.level();
        level.setBlock(C, Blocks.BEDROCK.defaultBlockState(), 3);
        // Bedrock at C is refused even with the largest limit, which fails the whole batch.
        assertTrue(StoredBlocks.take(level, player, List.of(A, B, C), 400, Float.MAX_VALUE).isEmpty());
        level.setBlock(C, Blocks.BLUE_ICE.defaultBlockState(), 3);
        // Blue ice at C, with limit 1, also refuses the whole batch, and the next checks show A
        // and B untouched.
        assertTrue(StoredBlocks.take(level, player, List.of(A, B, C), 400, 1).isEmpty());
        assertTrue(level.getBlockState(A).is(Blocks.OBSIDIAN));
        assertTrue(level.getBlockState(B).is(Blocks.ICE));
        // A list holding only a position this test never set takes nothing and returns empty.
        assertTrue(StoredBlocks.take(level, player, List.of(new BlockPos(9, 70, 9)), 400, 1).isEmpty());
        assertFalse(StoredBlocks.canTake(level, player, C, 1));
        assertTrue(StoredBlocks.canTake(level, player, B, 1));
    }
}
