package net.fenvilia;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
    /** The launcher's output for the typed lines; fails when the game does not stop by itself. */
    private static String run(String input, String... options) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "launcher.Launch"));
        command.addAll(List.of(options));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), output);
        assertEquals(0, process.exitValue(), output);
        return output;
    }

    @Test
    void singlePlayerShowsTheStaminaHudLayout() throws Exception {
        String output = run("/fenvilia hud stamina\n");
        assertTrue(output.contains("Started fenvilia as single-player"), output);
        assertTrue(output.matches("(?s).*Stamina HUD: x=-?\\d+, y=-?\\d+, scale=[\\d.]+, visible=(true|false).*"), output);
    }

    @Test
    void hudScaleOutOfBoundsIsRefused() throws Exception {
        String output = run("/fenvilia hud stamina scale 9\n/fenvilia hud stamina\n");
        assertTrue(output.contains("Double must not be more than 4.0, found 9.0"), output);
        assertTrue(output.contains("Stamina HUD: x="), output);
    }
}
