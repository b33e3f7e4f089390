/*
 * Drives the game's launcher with scripted lines and checks the text it prints. Lines starting
 * with a slash are console commands and lines starting with "> " are player actions. The scripts
 * cover serums, clairvoyance, combat, the cybernetic station, the implanter and the genetic
 * sequencer's research game. Most tests hand one script to FenviliaStartTest.run with --op and
 * read the whole output at once. The research game needs answers mid-session, so it keeps a Game
 * open and sends batches in turn; each send returns only the output of its own batch.
 */
package net.fenvilia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;

/** A new operator plays the content the bundled registries hold, through the launcher's input only. */
class ContentSessionsTest {
    /**
     * Pressing and releasing the key in one batch gives a single use; the syringe steps reuse it,
     * where sneaking or not decides whether the looked-at mob or the player is the target.
     */
    private static final String USE = "> key fenvilia:items/utility/serum#use_serum\n> release fenvilia:items/utility/serum#use_serum\n";

    /** Holds the hotbar slot and injects what it holds into the sneaking player, then shows the inventory. */
    private static String inject(int slot) {
        // The slot must be where the item just given landed: items fill the first free hotbar
        // slot, so in the serum session each new serum takes the next slot along.
        return "> hold " + slot + "\n" + USE + "> inventory\n";
    }

    @Test
    void aSerumOfEachHandlerInjectedIntoThePlayerHasItsEffect() throws Exception {
        // Splitting on each "<Player> say N" echo and its line break cuts the output into one
        // segment per step: nine says give ten parts, out[0] before say 1 and out[k] between say k
        // and say k+1. The poyhug lands in slot 0 and is swapped into the offhand, so temporalis
        // takes slot 0, titan 1, and so on up to debilis alpha 6, the syringe 7 and the X serum 8.
        // In the growth step the poyhug is swapped back, used and swapped away again before say 5.
        String[] out = FenviliaStartTest.run("/give Player fenvilia:poyhug\n> swap\n> sneak on\n"
                + "/give Player fenvilia:temporalis_serum\n" + inject(0) + "say 1\n"
                + "/give Player fenvilia:titan_serum\n" + inject(1) + "say 2\n/effect clear Player fenvilia:cellular_stress\n"
                + "/give Player fenvilia:recuperatio_serum\n" + inject(2) + "say 3\n"
                + "/give Player fenvilia:regeneration_serum\n" + inject(3) + "say 4\n"
                + "/give Player fenvilia:growth_serum\n" + inject(4) + "> swap\n> use\n> swap\nsay 5\n/effect clear Player minecraft:regeneration\n"
                + "/give Player fenvilia:fenvilia_omega_serum\n" + inject(5) + "say 6\n"
                + "/give Player fenvilia:debilis_alpha_serum\n" + inject(6) + "say 7\n"
                + "/summon minecraft:zombie 1.5 64 0.5\n/give Player fenvilia:syringe\n> hold 7\n> sneak off\n> look 1.5 65 0.5\n" + USE + "> inventory\nsay 8\n"
                + "> sneak on\n" + USE + "> inventory\nsay 9\n"
                + "/effect clear Player fenvilia:cellular_stress\n/give Player fenvilia:fenvilia_x_serum\n" + inject(8), "--op").split("<Player> say \\d\\R");
        // Fewer than ten parts means a say was never echoed; the joined segments are the failure
        // message.
        assertEquals(10, out.length, String.join("\n", out));
        // Temporalis lends powers as its effect starts; a natural-born superhuman gets the empowered boost instead.
        assertTrue(out[0].contains("Power: fenvilia:special_power/")
                && (out[0].contains("Effect: fenvilia:temporalis level 1") || out[0].contains("Effect: minecraft:strength")), out[0]);
        // Cellular stress is cleared right after the titan step, so it does not carry into the
        // segments that follow.
        assertTrue(out[1].contains("Effect: fenvilia:titan level 1") && out[1].contains("Power: fenvilia:effect/generic/titan"), out[1]);
        assertTrue(out[2].contains("Effect: fenvilia:recuperatio level 1") && out[2].contains("Power: fenvilia:effect/generic/recuperatio"), out[2]);
        assertTrue(out[3].contains("Effect: minecraft:regeneration level 2, 399 ticks"), out[3]);
        assertTrue(out[4].contains("OFFENSE (25% Developed)"), out[4]);
        // Regeneration from the regeneration serum is cleared before the omega serum, so the
        // 199-tick regeneration seen here comes from the omega serum alone.
        assertTrue(out[5].contains("Effect: minecraft:regeneration level 2, 199 ticks") && !out[5].contains("Effect: fenvilia:temporalis"), out[5]);
        // The spent debilis alpha serum leaves a glass bottle in hotbar slot 6, where it was held.
        assertTrue(out[6].contains("6: minecraft:glass_bottle x1"), out[6]);
        // Not sneaking and looking at the zombie, the syringe held in slot 7 becomes a
        // blood-filled syringe.
        assertTrue(out[7].contains("7: fenvilia:syringe_blood x1"), out[7]);
        // Sneaking again, the blood syringe is used on the player: the slot goes back to an empty
        // syringe and the player is poisoned.
        assertTrue(out[8].contains("7: fenvilia:syringe x1") && out[8].contains("Effect: minecraft:poison"), out[8]);
        // Cellular stress is cleared just before, so the level 1 stress here is the X serum's, and
        // its bottle stays in slot 8.
        assertTrue(out[9].contains("8: minecraft:glass_bottle x1") && out[9].contains("Effect: fenvilia:cellular_stress level 1, 1199 ticks"), out[9]);
    }

    /**
     * The two manipulators land in hotbar slot 1 and are swapped into the offhand; one of them is
     * expected to remain there. In the station menu, hotbar slot i is menu slot 39 + i, as the
     * removal screen shows the poyhug from hotbar 0 at 39. The eye, given after the station into
     * hotbar 2, is picked up at 41 and put on optical slot 2; once removed, it returns to 40
     * (hotbar 1), which the deployed station left free.
     */
    @Test
    void clairvoyanceColoursCombatTheCyberneticStationAndTheImplanterAnswerThePlayer() throws Exception {
        String out = FenviliaStartTest.run("""
                /superpower add fenvilia:special_power/clairvoyance
                > buy fenvilia:special_power/clairvoyance#player_search
                > buy fenvilia:special_power/clairvoyance#structure_search
                /clairvoyance player Player
                /clairvoyance structure minecraft:village_plains
                /give Player fenvilia:poyhug
                /give Player fenvilia:red_color_manipulator 2
                > hold 1
                > swap
                > hold 0
                /poyhug electrokinesis red
                /poyhug combatProgram
                > buy fenvilia:misc/combat_specialist#disarm_skill
                /fenvilia combat slot 1 disarm
                > inventory
                /give Player fenvilia:cybernetic_station
                /give Player fenvilia:cybernetic_eye
                > hold 1
                > key fenvilia:items/utility/cybernetic_station#deploy
                > release fenvilia:items/utility/cybernetic_station#deploy
                > wait 150
                > key fenvilia:cybernetics/cybernetic_station#open
                > release fenvilia:cybernetics/cybernetic_station#open
                > click 41
                > click 2
                > button 100
                > wait 230
                > screen
                > inventory
                > click 2
                > button 101
                > wait 230
                > screen
                > button 102
                /give Player fenvilia:implanter
                /give Player fenvilia:genetic_destabilizer_implant
                > hold 2
                > sneak on
                > key fenvilia:items/utility/implanter#use
                > release fenvilia:items/utility/implanter#use
                > inventory
                """, "--op");
        assertTrue(out.contains("Player is at 0 64 0 in minecraft:overworld"), out);
        // The structure's x and z may be negative and y is printed as ~, so only the form of the
        // line is checked.
        assertTrue(out.matches("(?s).*The nearest minecraft:village_plains is at \\[-?\\d+, ~, -?\\d+] \\(\\d+ blocks away\\).*"), out);
        assertTrue(out.contains("Manipulated Electrokinesis Colors to Red"), out);
        assertTrue(out.contains("offhand: fenvilia:red_color_manipulator x1"), out);
        assertTrue(out.contains("Combat slot 1: disarm"), out);
        // The eye goes into the left optical slot (2) and shows there while installed; removed, it is back in the hotbar.
        assertTrue(out.matches("(?s).*Menu fenvilia:cybernetic_station \"Cybernetic Station\":\\R  2: fenvilia:cybernetic_eye x1\\R.*"
                + "Power: fenvilia:cybernetics/cybernetics( \\(enabled: [^)]*\\))?\\R.*Menu fenvilia:cybernetic_station \"Cybernetic Station\":\\R  39: fenvilia:poyhug x1\\R  40: fenvilia:cybernetic_eye x1\\R.*"), out);
        // With the eye back in hotbar 1, the implanter lands in slot 2 and the implant in slot 3;
        // sneaking while holding slot 2 fits the implant.
        assertTrue(out.contains("IMPLANT INSTALLED") && out.contains("Power: fenvilia:items/utility/genetic_destabilizer_implant"), out);
    }

    /**
     * Given into an empty hotbar, the station sits in slot 0 and the eye in slot 1, so the eye is
     * menu slot 40 (39 + 1) here, not 41.
     */
    @Test
    void inCreativeTheCyberneticStationInstallsAtOnce() throws Exception {
        String out = FenviliaStartTest.run("""
                /gamemode creative
                /give Player fenvilia:cybernetic_station
                /give Player fenvilia:cybernetic_eye
                > key fenvilia:items/utility/cybernetic_station#deploy
                > release fenvilia:items/utility/cybernetic_station#deploy
                > wait 150
                > key fenvilia:cybernetics/cybernetic_station#open
                > release fenvilia:cybernetics/cybernetic_station#open
                > click 40
                > click 2
                > button 100
                > screen
                """, "--op");
        // One tick after the install button the eye sits in its optical slot, with no operation to wait for.
        assertTrue(out.matches("(?s).*Menu fenvilia:cybernetic_station \"Cybernetic Station\":\\R  2: fenvilia:cybernetic_eye x1\\R.*"), out);
    }

    @Test
    void aResearchGameIsPlayedToItsEnd() throws Exception {
        // Eight serums, given in this order into hotbar slots 0 to 7.
        List<String> vials = List.of("fenvilia_prototype", "fenvilia", "fenvilia_alpha", "fenvilia_beta", "fenvilia_v", "fenvilia_delta",
                "fenvilia_omicron", "debilis_alpha");
        try (Game game = new Game()) {
            // Each serum that has a game is handed its own instrument, so the sequencer always holds one; its sample is one of the vials.
            List<String> lines = new ArrayList<>(List.of("/gamerule fenvilia:require_research false"));
            vials.forEach(vial -> lines.add("/give Player fenvilia:" + vial + "_serum"));
            lines.addAll(List.of("/setblock 2 64 2 fenvilia:genetic_sequencer", "> use 2 64 2"));
            // Each vial is shift-clicked into the sequencer from menu slots 28 to 35, one slot per
            // vial in the order given.
            for (int i = 0; i < vials.size(); i++) lines.add("> shift " + (28 + i));
            // Button 11 starts the game, and the widgets dump carries the fragment texts that
            // fragments reads.
            lines.addAll(List.of("> button 11", "> widgets"));
            List<String> order = fragments(game.send(lines));
            // Seven fragments are expected; the answer is an order that chains all seven.
            assertEquals(7, order.size(), order.toString());
            List<String> answer = chain(order, new ArrayList<>());
            // Each fragment is selected where it stands and moved left to its place.
            List<String> moves = new ArrayList<>();
            // For example, with order [B, A, C] and answer [A, B, C]: place 0 finds A at 1, sends
            // button 101 to select it and one button 110, and the local list becomes [A, B, C].
            // Place 1 then finds B already at 1, so it is selected and nothing moves. The list is
            // updated alongside the screen so that later indexes match.
            for (int place = 0; place < answer.size(); place++) {
                int at = order.indexOf(answer.get(place));
                moves.add("> button " + (100 + at));
                for (; at > place; at--) {
                    moves.add("> button 110");
                    order.add(at - 1, order.remove(at));
                }
            }
            // After the last move, buttons 130 and 0 are pressed and a fresh widgets dump closes
            // the batch that the checks below read.
            moves.addAll(List.of("> button 130", "> button 0", "> widgets"));
            String end = game.send(moves);
            // The discovery tells what the serum does, and the instrument now holds its formula.
            assertTrue(Stream.of("better odds of stable powers", "Suppresses awakened genes", "A stronger suppressant").anyMatch(end::contains), end);
            assertTrue(end.contains("text \"Formula discovered."), end);
        }
    }

    /** The fragments the sequencer's screen shows, in their order. */
    private static List<String> fragments(String screen) {
        List<String> found = new ArrayList<>();
        // A line such as text "3  ACGTTGA" yields ACGTTGA: a single digit, two spaces, then
        // exactly seven bases.
        Matcher m = Pattern.compile("text \"\\d  ([ACGT]{7})\"").matcher(screen);
        while (m.find()) found.add(m.group(1));
        return found;
    }

    /** The order in which each fragment's last four bases begin the next, from the fragments not yet placed. */
    private static List<String> chain(List<String> left, List<String> placed) {
        // Every fragment has been placed, so the chain is complete.
        if (left.isEmpty()) return placed;
        for (String next : left) {
            // The first fragment may be any of them; after that, the last placed fragment's bases
            // 3 to 6 must equal the candidate's first four. For example, ACGTTGA is followed only
            // by a fragment starting TTGA, such as TTGACCA.
            if (!placed.isEmpty() && !placed.getLast().substring(3).equals(next.substring(0, 4))) continue;
            // Copies keep the caller's lists unchanged, so the next candidate in this loop starts
            // from the same state; remove drops only one equal entry.
            List<String> rest = new ArrayList<>(left);
            rest.remove(next);
            List<String> longer = new ArrayList<>(placed);
            longer.add(next);
            List<String> found = chain(rest, longer);
            // Depth-first search: the first complete chain found is returned at once, and a null
            // means that branch failed, so the next candidate is tried.
            if (found != null) return found;
        }
        // No candidate extends this chain, so the caller goes on to its next candidate; at the top
        // level, null means no full chain exists.
        return null;
    }

    /** The launcher fed line by line: each batch ends with a chat mark, and its answer is read up to the mark. */
    static final class Game implements AutoCloseable {
        private final Process process;
        private final Writer in;
        private final BufferedReader out;
        /**
         * Counts batches, so each mark is unique and no earlier batch's echo can end a later read.
         */
        private int marks;

        Game() throws Exception {
            // Starts launcher.Launch in a new JVM from the running Java home and class path, with
            // --op. Error output is merged into standard output, so one reader sees all of it.
            process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"), "launcher.Launch", "--op").redirectErrorStream(true).start();
            in = new java.io.OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
            out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        }

        String send(List<String> lines) throws Exception {
            // The line written is "mark N" without the prefix; the game echoes it back as
            // "<Player> mark N", which is what ends the read.
            String mark = "<Player> mark " + ++marks;
            for (String line : Stream.concat(lines.stream(), Stream.of(mark.substring("<Player> ".length()))).toList()) in.write(line + "\n");
            in.flush();
            StringBuilder answer = new StringBuilder();
            // Reads until the exact mark echo or the end of the stream; everything before the
            // mark, each line ending in a line break, is the batch's answer.
            for (String line; (line = out.readLine()) != null && !line.equals(mark); ) answer.append(line).append('\n');
            return answer.toString();
        }

        @Override
        public void close() throws Exception {
            // Closing the launcher's input ends its script.
            in.close();
            // The remaining output is drained, so the process is never left blocked writing to a
            // full pipe while it shuts down.
            out.transferTo(Writer.nullWriter());
            // The launcher must exit within 60 seconds of its input closing.
            assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        }
    }
}
