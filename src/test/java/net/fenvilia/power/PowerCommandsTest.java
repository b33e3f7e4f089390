/*
 * Checks that power commands run by a player with no power and no permission reply with a refusal
 * message instead of acting.
 */
package net.fenvilia.power;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mojang.brigadier.CommandDispatcher;

import java.util.ArrayList;
import java.util.List;

import net.fenvilia.TestGame;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import org.junit.jupiter.api.Test;

/** Power commands typed by a player who lacks the power they drive. */
class PowerCommandsTest {
    @Test
    void commandsOfAPowerRefuseAPlayerWithoutIt() {
        List<String> inbox = new ArrayList<>();
        ServerPlayer player = TestGame.player(TestGame.server(), "Plain", inbox);
        CommandDispatcher<CommandSourceStack> commands = TestGame.commands();
        // NO_PERMISSIONS shows these commands are reachable by an ordinary player, so the refusals
        // come from the power check.
        CommandSourceStack source = TestGame.source(player, PermissionSet.NO_PERMISSIONS);

        assertNull(TestGame.run(commands, "teleportation 10 64 10", source));
        assertEquals("Spatial Warping is unavailable.", inbox.getLast());
        assertNull(TestGame.run(commands, "fenvilia attributeLimiter strength 40", source));
        assertEquals("You need Fenvilia powers to use the attribute limiter.", inbox.getLast());
        // The dotted Fenvilia.attributeLimiter spelling gets the same refusal; the count of 2
        // covers both spellings.
        assertNull(TestGame.run(commands, "Fenvilia.attributeLimiter speed 0", source));
        assertEquals(2, inbox.stream().filter(line -> line.startsWith("You need Fenvilia powers")).count());
        // Strength 101 yields a non-null run result, unlike the refusals above.
        assertNotNull(TestGame.run(commands, "fenvilia attributeLimiter strength 101", source));
    }
}
