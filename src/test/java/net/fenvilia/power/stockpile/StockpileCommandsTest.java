/*
 * Runs /stockpile admin reserve through the dispatcher as an operator and as a player with no
 * permissions, reading replies from the inbox list given to TestGame.player. As the asserts use
 * it, TestGame.run returns null when a command is accepted and non-null when it is refused. get
 * reports when no chain is assigned, add clamps the reserve between a floor of 2000 and
 * MAX_STOCKPILE, and set below the floor is refused.
 */
package net.fenvilia.power.stockpile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fenvilia.TestGame;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import org.junit.jupiter.api.Test;

/** /stockpile admin reserve, typed by an operator, and refused to others. */
class StockpileCommandsTest {
    @Test
    void reserveNeedsAnAssignedChainAndAddClampsToItsRange() {
        MinecraftServer server = TestGame.server();
        List<String> inbox = new ArrayList<>();
        ServerPlayer op = TestGame.player(server, "Op", inbox);
        CommandDispatcher<CommandSourceStack> commands = TestGame.commands();
        CommandSourceStack source = TestGame.source(op, PermissionSet.ALL_PERMISSIONS);

        // No chain has been claimed yet, so get fails and replies "has not been assigned".
        assertNull(TestGame.run(commands, "stockpile admin reserve get", source));
        assertTrue(inbox.getLast().contains("has not been assigned"), inbox.toString());

        // The holder is offline: the chain lives on the overworld all the same.
        server.overworld().setData(StockpileData.CHAIN, StockpileChain.EMPTY.claim(UUID.randomUUID()));
        // Adding Integer.MAX_VALUE lands exactly on MAX_STOCKPILE.
        assertNull(TestGame.run(commands, "stockpile admin reserve add 2147483647", source));
        assertEquals(StockpileChain.MAX_STOCKPILE, StockpileData.chain(server.overworld()).stockpile());
        // Subtracting 50000 from 20000 stops at the 2000 floor.
        assertNull(TestGame.run(commands, "stockpile admin reserve add -50000", source));
        assertEquals(2000, StockpileData.chain(server.overworld()).stockpile());
        assertTrue(inbox.getLast().startsWith("Stockpile reserve: 2000 / 20000"), inbox.getLast());
        // 1999 is below the floor, so set is refused and the reserve stays at 2000.
        assertNotNull(TestGame.run(commands, "stockpile admin reserve set 1999", source));
        assertEquals(2000, StockpileData.chain(server.overworld()).stockpile());
    }

    @Test
    void adminBranchIsHiddenFromNonOperators() {
        MinecraftServer server = TestGame.server();
        ServerPlayer player = TestGame.player(server, "Guest", new ArrayList<>());
        server.overworld().setData(StockpileData.CHAIN, StockpileChain.EMPTY.claim(UUID.randomUUID()));
        // Without permissions the admin branch is refused, so the reserve keeps INITIAL_STOCKPILE.
        assertNotNull(TestGame.run(TestGame.commands(), "stockpile admin reserve set 5000",
                TestGame.source(player, PermissionSet.NO_PERMISSIONS)));
        assertEquals(StockpileChain.INITIAL_STOCKPILE, StockpileData.chain(server.overworld()).stockpile());
    }
}
