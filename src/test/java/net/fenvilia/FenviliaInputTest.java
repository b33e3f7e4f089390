package net.fenvilia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Starts the mod through the stand-in host and acts as a player: the hands, a block's menu and its screen, and mistakes. */
class FenviliaInputTest {
    @Test
    void theScannerAndTheMicroscopeWorkFromThePlayersHandsAndMistakesAreAnswered() throws Exception {
        String output = FenviliaStartTest.run("""
                /give Player fenvilia:poyhug
                > use
                /setblock 2 64 2 fenvilia:microscope
                > use 2 64 2
                > screen
                > uze
                > use 5 64 5
                > inventory
                """, "--op");
        assertTrue(output.contains("GENETIC PROFILE"), output);
        assertTrue(output.contains("Subject: Player"), output);
        assertTrue(output.contains("Screen: ResearchInstrumentScreen \""), output);
        assertTrue(output.matches("(?s).*Menu fenvilia:research_instrument \"[^\"]+\":\\R  \\d+: fenvilia:poyhug x1\\R.*"), output);
        assertTrue(output.contains("Unknown action \"uze\""), output);
        assertTrue(output.contains("There is no block at 5, 64, 5"), output);
        assertTrue(output.contains("Inventory of Player (holding slot 0):"), output);
    }
}
