/*
 * Tests world-wide ownership of power id 29: claiming it, refusing other claims, passing it on
 * only by the owner, and reading the owner from another dimension. It also checks that the owner
 * report reaches operators only.
 */
package net.fenvilia.power.genetics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.fenvilia.TestGame;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

/** Power Manipulation (id 29) has one owner per world; /powerManipulation admin owner reports it. */
class UniquePowerTest {
    @Test
    void oneOwnerPerWorldWhoAloneCanPassItOn() {
        MinecraftServer server = TestGame.server();
        ServerPlayer first = TestGame.player(server, "First", new ArrayList<>());
        ServerPlayer second = TestGame.player(server, "Second", new ArrayList<>());
        // The power is free before any claim; after First claims it, neither player can claim it
        // again, and that includes First.
        assertTrue(UniquePowerData.available(second, 29));
        assertTrue(UniquePowerData.claim(first, 29));
        assertFalse(UniquePowerData.claim(second, 29));
        assertFalse(UniquePowerData.claim(first, 29));
        // Id 7 can't be claimed, yet it stays available, so only id 29 is tracked.
        assertFalse(UniquePowerData.claim(first, 7), "other powers are not owned");
        assertTrue(UniquePowerData.available(second, 7));
        // A move started by a player who doesn't own the power fails.
        assertFalse(UniquePowerData.move(second, first, 29));
        assertTrue(UniquePowerData.move(first, second, 29));
        assertTrue(UniquePowerData.owns(second, 29));
        // The owner read through the End level is the new owner, so the record is not tied to one
        // dimension.
        assertEquals(second.getUUID(), UniquePowerData.owner(server.getLevel(Level.END), 29).orElseThrow());
    }

    @Test
    void ownerCommandReportsTheOwnerToOperatorsOnly() {
        MinecraftServer server = TestGame.server();
        List<String> inbox = new ArrayList<>();
        ServerPlayer op = TestGame.player(server, "Op", inbox);
        var commands = TestGame.commands();
        // run gives null when the command runs and a non-null value when it is refused, as the
        // last check without permissions shows.
        assertNull(TestGame.run(commands, "powerManipulation admin owner", TestGame.source(op, PermissionSet.ALL_PERMISSIONS)));
        // The report is the last message sent to the operator's inbox.
        assertEquals("Power Manipulation owner: Unassigned", inbox.getLast());
        UniquePowerData.claim(op, 29);
        assertNull(TestGame.run(commands, "powerManipulation admin owner", TestGame.source(op, PermissionSet.ALL_PERMISSIONS)));
        assertEquals("Power Manipulation owner: " + op.getUUID(), inbox.getLast());
        assertNotNull(TestGame.run(commands, "powerManipulation admin owner", TestGame.source(op, PermissionSet.NO_PERMISSIONS)));
    }
}
