/*
 * Runs the client's HUD commands through the command tree the client registers. The tests check
 * which settings each command changes, the bounds it enforces and the text it reports back.
 * Settings are reset after each test, because they are static and shared.
 */
package net.fenvilia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The client's `/fenvilia hud <key> ...` commands, run through the tree the client registers. */
class HudCommandsTest {
    /**
     * Static, because commands are registered into it once for the whole class.
     */
    private static final CommandDispatcher<CommandSourceStack> DISPATCHER = new CommandDispatcher<>();
    /**
     * Gathers the text of every feedback message, so tests can read the latest reply.
     */
    private final List<String> output = new ArrayList<>();
    /**
     * Built on first use and then kept for the rest of the test.
     */
    private CommandSourceStack source;

    @BeforeAll
    static void registerClient() {
        // Constructing the client registers its listeners; posting the event then fills the
        // dispatcher with the client commands.
        new FenviliaClient(new IEventBus(), new ModContainer("fenvilia"));
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(DISPATCHER));
    }

    private int run(String line) throws CommandSyntaxException {
        if (source == null) {
            MinecraftServer server = new MinecraftServer();
            ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "P"));
            // No permissions are given, and feedback is routed into the output list instead of to
            // a player.
            source = new CommandSourceStack(server, server.overworld(), player, player.position(),
                    PermissionSet.NO_PERMISSIONS, (Component c) -> output.add(c.getString()), false);
        }
        // Returns the command's result; a successful HUD command returns 1, and parse or range
        // failures throw CommandSyntaxException.
        return DISPATCHER.execute(line, source);
    }

    @AfterEach
    void restoreDefaults() {
        // All three resets are needed, since each test changes a different HUD's settings.
        StaminaHudConfig.reset();
        StaminaHudConfig.resetUmbra();
        StaminaHudConfig.resetScan();
    }

    @Test
    void positionAndVisibilityChangeOnlyTheNamedHud() throws CommandSyntaxException {
        // The scanner position accepts a negative x.
        assertEquals(1, run("fenvilia hud scanner position -40 120"));
        assertEquals(1, run("fenvilia hud scanner visible false"));
        assertEquals(-40, StaminaHudConfig.SCAN_X.get());
        assertEquals(120, StaminaHudConfig.SCAN_Y.get());
        assertEquals(false, StaminaHudConfig.SCAN_VISIBLE.get());
        // The stamina HUD's x keeps its default of 55, so only the named HUD changed.
        assertEquals(55, StaminaHudConfig.X.get());
        assertEquals(1, run("fenvilia hud scanner"));
        assertEquals("Scanner HUD: x=-40, y=120, scale=1.0, visible=false", output.getLast());
        // A position of 20000 is out of range and is refused during parsing.
        assertThrows(CommandSyntaxException.class, () -> run("fenvilia hud scanner position 20000 0"));
    }

    @Test
    void umbrakinesisAloneAcceptsTinyScalesAndResetRestoresItsDefaults() throws CommandSyntaxException {
        // Umbrakinesis accepts a scale of 0.01, but stamina refuses the same value and keeps its
        // 0.22.
        assertEquals(1, run("fenvilia hud umbrakinesis scale 0.01"));
        assertEquals(0.01, StaminaHudConfig.UMBRA_SCALE.get());
        assertThrows(CommandSyntaxException.class, () -> run("fenvilia hud stamina scale 0.01"));
        assertEquals(0.22, StaminaHudConfig.SCALE.get());
        run("fenvilia hud umbrakinesis position 1 2");
        // After reset, the position set just before is replaced by the defaults 330 and 233, and
        // the scale becomes 0.065.
        assertEquals(1, run("fenvilia hud umbrakinesis reset"));
        assertEquals(330, StaminaHudConfig.UMBRA_X.get());
        assertEquals(233, StaminaHudConfig.UMBRA_Y.get());
        assertEquals(0.065, StaminaHudConfig.UMBRA_SCALE.get());
        assertTrue(output.getLast().startsWith("Umbrakinesis HUD settings saved"));
    }
}
