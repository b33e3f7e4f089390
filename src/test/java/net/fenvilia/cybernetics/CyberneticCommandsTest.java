/*
 * Runs the cybernetics scan and remote hacker commands for a player with no modules installed, and
 * checks that each is refused with a message naming the module it needs.
 */
package net.fenvilia.cybernetics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import net.fenvilia.TestGame;
import net.minecraft.server.permissions.PermissionSet;

import org.junit.jupiter.api.Test;

/** /cybernetics run through the registered command tree. */
class CyberneticCommandsTest {
    private final List<String> inbox = new ArrayList<>();
    private final net.minecraft.server.level.ServerPlayer player = TestGame.player(TestGame.server(), "Cyborg", inbox);
    private final net.minecraft.commands.CommandSourceStack source = TestGame.source(player, PermissionSet.NO_PERMISSIONS);
    /**
     * Each test gets a fresh player, message list and dispatcher, since these are instance fields.
     */
    private final com.mojang.brigadier.CommandDispatcher<net.minecraft.commands.CommandSourceStack> commands = TestGame.commands();

    @Test
    void scannerAndHackerNeedTheirInstalledModules() {
        // Both commands parse and run, then refuse through messages, in the order they were
        // issued.
        assertNull(TestGame.run(commands, "cybernetics scan", source));
        assertNull(TestGame.run(commands, "cybernetics remote_hacker on", source));
        assertEquals(List.of("A functioning Data Assessment System must be installed.",
                "A functioning Remote Override Module must be installed."), inbox);
    }
}
