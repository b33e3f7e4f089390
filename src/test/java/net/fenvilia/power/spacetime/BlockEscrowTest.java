package net.fenvilia.power.spacetime;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.fenvilia.TestGame;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import org.junit.jupiter.api.Test;

/** The expiry side of StoredBlocks' escrow: receipts run out, are renewed or consumed. */
class BlockEscrowTest {
    private static final BlockPos A = new BlockPos(0, 64, 0), B = new BlockPos(1, 64, 0);

    /**
     * Drives full server ticks by hand: first the level tick, then the post-tick event on the
     * NeoForge bus. Expiry is observed only through ticks run this way.
     */
    private static void ticks(ServerLevel level, int count) {
        for (int i = 0; i < count; i++) {
            level.tick(() -> true);
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(level.getServer()));
        }
    }

    @Test
    void anExpiredReceiptPutsItsBlockBackUnlessRenewedOrConsumed() {
        // A non-player actor: with a player logged in, the server tick reaches listeners that
        // read string-named attachments only the launcher registers.
        ServerLevel level = TestGame.server().overworld();
        ArmorStand actor = new ArmorStand(level, 0, 66, 0);
        level.addFreshEntity(actor);
        level.setBlock(A, Blocks.OBSIDIAN.defaultBlockState(), 3);
        level.setBlock(B, Blocks.ICE.defaultBlockState(), 3);
        // With 5 as the fourth argument, five ticks are enough for an unrenewed receipt to lapse
        // and put its block back.
        var handles = StoredBlocks.take(level, actor, List.of(A, B), 5, 100).orElseThrow();
        // Renewing before any tick has run keeps B out of the world past the first five ticks.
        handles.get(1).renew(20);
        ticks(level, 5);
        assertTrue(level.getBlockState(A).is(Blocks.OBSIDIAN));
        assertFalse(handles.getFirst().active());
        // The renewed receipt outlives its first expiry.
        assertTrue(level.getBlockState(B).isAir());
        assertTrue(handles.get(1).active());
        // A receipt can be consumed once; the second call reports false. After that, 20 more ticks
        // leave B as air, so a consumed receipt never puts its block back.
        assertTrue(handles.get(1).consume());
        assertFalse(handles.get(1).consume());
        ticks(level, 20);
        assertTrue(level.getBlockState(B).isAir());
    }
}
