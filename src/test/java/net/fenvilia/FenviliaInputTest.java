/*
 * Two sessions are run with "--op", and each checks its output for the answers that the player's
 * actions produce. The first uses the poyhug from the hand and opens the microscope, then makes
 * two mistakes that are answered in the output rather than ending the run. The second goes from
 * the constructor's model cards to an AI core created and bound, a terminal given an area, a
 * barrel stocked with a diamond, and chat lines spoken to the AI by name. The AI questions come
 * last, so its status and count see the stocked barrel.
 */
package net.fenvilia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Starts the mod through the stand-in host and acts as a player: the hands, a block's menu and its screen, its widgets, and mistakes. */
class FenviliaInputTest {
    @Test
    void theScannerAndTheMicroscopeWorkFromThePlayersHandsAndMistakesAreAnswered() throws Exception {
        // "uze" is a misspelled action and 5, 64, 5 holds no block; the assertions check both
        // mistakes get an answer.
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
        // The screen action prints the screen's class name followed by its quoted title.
        assertTrue(output.contains("Screen: ResearchInstrumentScreen \""), output);
        // \R accepts any line break, and the two-space indent marks a slot line in the microscope
        // menu's dump that holds the single poyhug given earlier.
        assertTrue(output.matches("(?s).*Menu fenvilia:research_instrument \"[^\"]+\":\\R  \\d+: fenvilia:poyhug x1\\R.*"), output);
        assertTrue(output.contains("Unknown action \"uze\""), output);
        assertTrue(output.contains("There is no block at 5, 64, 5"), output);
        // The inventory action still works after the two mistakes, so the session keeps going
        // after an error.
        assertTrue(output.contains("Inventory of Player (holding slot 0):"), output);
    }

    @Test
    void screensSendWhatThePlayerPressesAndTypesToTheServerAndShowItsAnswer() throws Exception {
        // The core is named Jarvis through the station's text field, and the terminal's area is
        // typed as 9 by 5 by 9. Shift 55 moves the diamond into the barrel, and the unprefixed
        // lines after it are chat.
        String output = FenviliaStartTest.run("""
                /setblock 2 64 2 fenvilia:advanced_exosuit_constructor
                /setblock 1 64 2 fenvilia:advanced_exosuit_constructor[part=right]
                > use 2 64 2
                > press Base: Mark II
                > press Mark III
                > screen
                > widgets
                > close
                /give Player fenvilia:ai_chip 2
                /give Player fenvilia:advanced_neural_processor 2
                /give Player fenvilia:advanced_electronics 2
                /give Player fenvilia:memory_module 2
                /setblock 3 64 0 fenvilia:ai_development_station
                > use 3 64 0
                > press AI name
                > type Jarvis
                > press Create Core
                > click 1
                > click 0
                > press Bind Chip
                > shift 1
                > close
                /setblock 0 64 3 fenvilia:ai_terminal
                > use 0 64 3
                > shift 36
                > press Width
                > type 9
                > press Height
                > type 5
                > press Depth
                > type 9
                > press Apply area
                > widgets
                > close
                /give Player minecraft:diamond
                /setblock 2 64 4 minecraft:barrel
                > use 2 64 4
                > shift 55
                > close
                Jarvis hello
                Jarvis help
                Jarvis status
                Jarvis count diamond
                > wait 20
                """, "--op");
        // The Mark III card's model selection reaches the bench's menu: its materials and the screen follow.
        assertTrue(output.matches("(?s).*Menu fenvilia:exosuit_assembly \"[^\"]+\":\\R  0: fenvilia:palladium_block x6\\R.*"), output);
        // The widget dump's base button now reads Mark III, the card chosen after Base: Mark II.
        assertTrue(output.contains("button \"Base: Mark III\""), output);
        // The area typed into the terminal is applied by the server, whose answer the screen shows.
        assertTrue(output.contains("text \"Workspace updated.\""), output);
        // Spoken to by name in chat, the AI answers each request with its own intent's answer.
        assertTrue(output.contains("Jarvis: Hello. How may I assist you?"), output);
        // Each category is printed on its own numbered line, joined with \n.
        assertTrue(output.contains("Jarvis: Choose a help category:\n1. General\n2. Utility\n"), output);
        assertTrue(output.contains("Jarvis: Status report. Terminal connected. 2 mapped containers; mapping complete;"), output);
        // The diamond counts once: none remains in the inventory after the shift into the barrel,
        // and one sits in the mapped storage.
        assertTrue(output.contains("Jarvis: 1 Diamond: 0 in your inventory, 1 in this terminal's mapped storage."), output);
    }
}
