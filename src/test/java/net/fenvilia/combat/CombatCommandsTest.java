/*
 * Runs the combat commands through the registered command tree as a player with no permissions,
 * holding nothing. Accepted commands that are refused by game rules report to the player's
 * messages. Argument errors come back from the run helper as text and are not sent to the player.
 */
package net.fenvilia.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.fenvilia.TestGame;
import net.minecraft.server.permissions.PermissionSet;

import org.junit.jupiter.api.Test;

/** /poyhug combatProgram and /fenvilia combat, run through the registered command tree. */
class CombatCommandsTest {
    /**
     * JUnit creates a new instance for each test, so every test gets its own player, message list
     * and command source.
     */
    private final List<String> inbox = new ArrayList<>();
    private final net.minecraft.server.level.ServerPlayer player = TestGame.player(TestGame.server(), "Fighter", inbox);
    private final net.minecraft.commands.CommandSourceStack source = TestGame.source(player, PermissionSet.NO_PERMISSIONS);
    private final com.mojang.brigadier.CommandDispatcher<net.minecraft.commands.CommandSourceStack> commands = TestGame.commands();

    @Test
    void installingNeedsThePoyhugInHand() {
        // Null means the command parsed and ran; the refusal arrives as a message.
        assertNull(TestGame.run(commands, "poyhug combatProgram", source));
        assertEquals(List.of("Hold P.O.Y.H.U.G; it cannot operate during EMP."), inbox);
    }

    @Test
    void slotsNeedTheProgramAndAnInRangeSlot() {
        assertNull(TestGame.run(commands, "fenvilia combat slot 2 none", source));
        assertEquals(List.of("Install the combat program first."), inbox);
        // A slot of 6 fails argument parsing, so an error string comes back and no message is
        // sent.
        String refused = TestGame.run(commands, "fenvilia combat slot 6 none", source);
        assertNotNull(refused);
        assertTrue(refused.contains("must not be more than 5"), refused);
        // Still one message, the one from the accepted command.
        assertEquals(1, inbox.size());
    }
}
