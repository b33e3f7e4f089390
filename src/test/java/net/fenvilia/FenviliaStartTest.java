package net.fenvilia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/** Starts the mod through the stand-in host, as a player would, and types commands. */
class FenviliaStartTest {
    /**
     * Lines that take off what the first login may have rolled into the player's body, for a session that reads its
     * health, hits or jumps: the attributes power a natural-born player is given (the rolled vitality, strength, speed
     * and flight gene) and a natural-born Viltrumite's durability, which halves the damage taken.
     */
    static final String ROLLED_BODY_OFF = "/superpower remove fenvilia:attributes Player\n/superpower remove fenvilia:special_power/viltrumite Player\n";

    /** The game's output for the typed lines; the game must stop by itself at the end of input. */
    static String run(String input, String... options) throws IOException, InterruptedException {
        // Runs the same Java binary and class path as the tests, so the launcher sees the mod and
        // test classes without a separate build.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "launcher.Launch"));
        command.addAll(List.of(options));
        // Standard error goes into the same stream, so one read drains both pipes and each
        // assertion message shows any stack trace too.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        // Closing standard input is the end of input that stops the game; without it readAllBytes
        // below would wait forever.
        process.getOutputStream().close();
        // This returns only once the game closes its output, so the bounded wait that follows
        // catches a process that closed it but never exits.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), output);
        assertEquals(0, process.exitValue(), output);
        return output;
    }

    @Test
    void singlePlayerShowsTheStaminaHudAndRefusesAScaleOutOfBounds() throws Exception {
        // A scale of 9 is over the command's bound of 4.0, so the second line is refused with the
        // argument error.
        String output = run("/fenvilia hud stamina\n/fenvilia hud stamina scale 9\n");
        assertTrue(output.contains("Started fenvilia as single-player; Player joined the game"), output);
        // (?s) lets the dots span lines; the coordinates may be negative.
        assertTrue(output.matches("(?s).*Stamina HUD: x=-?\\d+, y=-?\\d+, scale=[\\d.]+, visible=(true|false).*"), output);
        assertTrue(output.contains("Double must not be more than 4.0, found 9.0"), output);
    }

    @Test
    void translatableMessagesPrintInEnglish() throws Exception {
        String output = run("/spaceTimeManipulation teleport 0 70 0\n", "--op");
        assertTrue(output.contains("You can't teleport right now."), output);
        assertFalse(output.contains("commands.fenvilia.teleport.unavailable"), output);
    }

    @Test
    void dedicatedServerRunsAdminCommandsForOperatorsOnly() throws Exception {
        String operator = run("/fenvilia admin refill Player\n", "--server", "--op");
        assertTrue(operator.contains("Started fenvilia as a dedicated server"), operator);
        assertTrue(operator.contains("Stamina refilled for 1 player(s)."), operator);
        // The same command without --op must be refused.
        String player = run("/fenvilia admin refill Player\n", "--server");
        assertFalse(player.contains("Stamina refilled"), player);
    }
}
