/*
 * Checks the per-entity electrical energy store using a test server player. spend either takes the
 * full amount or leaves the store untouched. Extractions through the transfer handler reach the
 * attachment only when a root transaction commits. Capacity comes from a tier attachment unless
 * the pure upgrade flag replaces it. Each test gets its own player from the shared fixture, and
 * the capacity test relies on that player having no tier or upgrade set.
 */
package net.fenvilia.power.electrokinesis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import net.fenvilia.TestGame;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import org.junit.jupiter.api.Test;

class ElectricalEnergyTest {
    private static ServerPlayer player() {
        return TestGame.player(TestGame.server(), "Volt", new ArrayList<>());
    }

    @Test
    void spendTakesTheWholeAmountOrNothing() {
        ServerPlayer player = player();
        // 1,500,000 stored minus 1,000,000 spent leaves 500,000, which the next line confirms.
        ElectricalEnergy.set(player, 1_500_000L);
        assertTrue(ElectricalEnergy.spend(player, 1_000_000));
        assertEquals(500_000L, ElectricalEnergy.stored(player));
        // A shortfall rolls the partial extraction back.
        assertFalse(ElectricalEnergy.spend(player, 600_000));
        assertEquals(500_000L, ElectricalEnergy.stored(player));
        // canPayCombat agrees with the failed spend: 600,000 is more than the 500,000 left, so it
        // reports false.
        assertFalse(ElectricalEnergy.canPayCombat(player, 600_000));
    }

    @Test
    void onlyTheRootCommitWritesTheAttachment() {
        ServerPlayer player = player();
        ElectricalEnergy.set(player, 100L);
        try (Transaction root = Transaction.openRoot()) {
            try (Transaction nested = Transaction.open(root)) {
                // The nested extraction reports the 40 it took, yet the attachment still reads 100
                // afterwards because only the root's commit writes it.
                assertEquals(40, ElectricalEnergy.handler(player).extract(40, nested));
                nested.commit();
            }
            assertEquals(100L, ElectricalEnergy.stored(player));
            // Writing directly while a transaction is open would be lost at commit.
            assertThrows(IllegalStateException.class, () -> ElectricalEnergy.set(player, 5L));
        }
        // Closing the root without commit reverts the nested extraction.
        assertEquals(100L, ElectricalEnergy.handler(player).getAmountAsLong());
        // A negative amount throws IllegalArgumentException instead of being stored.
        assertThrows(IllegalArgumentException.class, () -> ElectricalEnergy.set(player, -1L));
    }

    @Test
    void capacityFollowsTheTierAndThePureUpgradeOverridesIt() {
        ServerPlayer player = player();
        // With no tier set, capacity reads 120,000,000. Tier 2 raises it to 275,000,000, and the
        // pure upgrade replaces the tiered value with 500,000,000.
        assertEquals(120_000_000L, ElectricalEnergy.capacity(player));
        player.setData(ElectricalEnergy.CAPACITY_TIER, 2);
        assertEquals(275_000_000L, ElectricalEnergy.capacity(player));
        player.setData(ElectricalEnergy.PURE_UPGRADE, true);
        assertEquals(500_000_000L, ElectricalEnergy.capacity(player));
        // transferRate maps its argument directly: 0 gives 100,000 and 9 gives 600,000.
        assertEquals(100_000, ElectricalEnergy.transferRate(0));
        assertEquals(600_000, ElectricalEnergy.transferRate(9));
    }
}
