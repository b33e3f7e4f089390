/*
 * Runs "/fenvilia research restore" through TestGame's command dispatcher as one player, with no
 * permissions or with all of them. It checks outcomes in the player's ResearchData attachments and
 * in the messages gathered in inbox. TestGame.run's result is non-null when the command is refused
 * and null when the command runs. That includes runs that only report a reagent error.
 */
package net.fenvilia.research;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fenvilia.TestGame;
import net.minecraft.server.permissions.PermissionSet;

import org.junit.jupiter.api.Test;

/** /fenvilia research restore run through the registered command tree. */
class ResearchCommandsTest {
    /**
     * TestGame.player is handed this list, and the tests read the player's messages from it.
     */
    private final List<String> inbox = new ArrayList<>();
    /**
     * JUnit builds a new instance for each test method by default, so every test starts with a
     * fresh player, inbox and dispatcher.
     */
    private final net.minecraft.server.level.ServerPlayer player = TestGame.player(TestGame.server(), "Scientist", inbox);
    private final com.mojang.brigadier.CommandDispatcher<net.minecraft.commands.CommandSourceStack> commands = TestGame.commands();

    @Test
    void restoreIsForGameMastersOnly() {
        // Without permissions the command is refused, and no message reaches the player.
        var refused = TestGame.run(commands, "fenvilia research restore @s except_flight", TestGame.source(player, PermissionSet.NO_PERMISSIONS));
        assertNotNull(refused);
        assertTrue(inbox.isEmpty());
    }

    @Test
    void restoreGrantsResearchButNeverFlight() {
        var op = TestGame.source(player, PermissionSet.ALL_PERMISSIONS);
        // The player starts with both flight and strength, so the result shows flight withheld
        // while other research stays.
        player.setData(ResearchData.TRAITS, java.util.Set.of("flight", "strength"));
        assertNull(TestGame.run(commands, "fenvilia research restore @s except_flight", op));
        // One summary line is sent, counting one target player.
        assertEquals(List.of("Restored genetic research except Flight, all Fenvilia/Debilis/Imminuere formulas and their result verification for 1 player(s)."), inbox);
        var traits = player.getData(ResearchData.TRAITS);
        assertFalse(traits.contains("flight"));
        assertTrue(traits.contains("strength"));
    }

    @Test
    void badReagentsFailTheWholeCommandBeforeAnyPlayerChanges() {
        var op = TestGame.source(player, PermissionSet.ALL_PERMISSIONS);
        // A reagent key without a slash is rejected with the "serum/piece" usage message.
        assertNull(TestGame.run(commands, "fenvilia research restore @s except_flight {\"nokey\":\"minecraft:stone\"}", op));
        // An unknown serum in the key is rejected even with the trailing "red" argument present.
        assertNull(TestGame.run(commands, "fenvilia research restore @s except_flight {\"ghost/piece\":\"minecraft:stone\"} red", op));
        assertEquals(List.of("Use serum/piece reagent keys: nokey", "Unknown serum: ghost/piece"), inbox);
        // Traits and reagents stay empty after both failures, so nothing is granted when any
        // reagent is bad.
        assertTrue(player.getData(ResearchData.TRAITS).isEmpty());
        assertEquals(Map.of(), player.getData(ResearchData.REAGENTS));
    }
}
