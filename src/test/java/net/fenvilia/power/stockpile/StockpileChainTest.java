/*
 * Checks the single Stockpile chain of a world. StockpileData lets the first player claim it,
 * refuses later claims, and then stops random assignment of the chain's power to anyone else.
 * StockpileChain's claim, withReserve and transfer each return a chain, which the test keeps and
 * reuses across steps.
 */
package net.fenvilia.power.stockpile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.fenvilia.TestGame;
import net.fenvilia.power.PowerTestGame;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The one Stockpile chain of a world: who may claim it, and how it passes on. */
class StockpileChainTest {
    @Test
    void onlyOnePlayerPerWorldClaimsTheChain() {
        MinecraftServer server = TestGame.server();
        ServerPlayer first = TestGame.player(server, "First", new ArrayList<>());
        ServerPlayer second = TestGame.player(server, "Second", new ArrayList<>());
        assertTrue(StockpileData.canRandomlyAssign(second, StockpileChain.POWER));
        assertTrue(StockpileData.claim(first));
        assertFalse(StockpileData.claim(second));
        assertTrue(StockpileData.owns(first));
        assertFalse(StockpileData.owns(second));
        assertFalse(StockpileData.canRandomlyAssign(second, StockpileChain.POWER));
        // Reading the chain through the Nether level returns the world's chain, still at its
        // initial reserve after the claim.
        assertEquals(StockpileChain.INITIAL_STOCKPILE, StockpileData.chain(server.getLevel(net.minecraft.world.level.Level.NETHER)).stockpile());
    }

    @Test
    void transferAddsReserveUpToTheCapAndRecordsTheGiversPowerOnce() {
        UUID a = UUID.randomUUID(), b = UUID.randomUUID();
        StockpileChain chain = StockpileChain.EMPTY.claim(a).withReserve(19_000);
        // A reserve of 19000 plus whatever the transfer adds stops at MAX_STOCKPILE, and the
        // generation rises to 2.
        StockpileChain passed = chain.transfer(a, b, 7);
        assertEquals(Optional.of(b), passed.owner());
        assertEquals(StockpileChain.MAX_STOCKPILE, passed.stockpile());
        assertEquals(List.of(7), passed.powers());
        assertEquals(2, passed.generation());
        // Handing the chain back with the same power 7 leaves the list as [7], so each power is
        // recorded once.
        assertEquals(List.of(7), passed.transfer(b, a, 7).powers());
        // a no longer owns passed, so a transfer from a throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> passed.transfer(a, b, 3));
        // A saved reserve of 20001, one over the cap, fails to decode.
        assertTrue(PowerTestGame.refuses(StockpileData.CHAIN_CODEC,
                "{\"owner\":\"" + a + "\",\"stockpile\":20001,\"powers\":[],\"generation\":1}"));
    }
}
