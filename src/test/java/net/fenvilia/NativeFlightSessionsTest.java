package net.fenvilia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** A player's own genetic flight: its speed is the flight gene's cached amount, less the flight penalty. */
class NativeFlightSessionsTest {
    /** A flight segment raises the gene (a natural-born roll's flight penalty taken off); the player reads gene and agility development, double-taps jump and sprints along +x. */
    private static final String FLY = """
            /superpower add fenvilia:attributes Player
            /superpower remove fenvilia:weakness/flight_penalty Player
            /effect give Player fenvilia:genetic_destabilizer 60
            /give Player fenvilia:dna_flight_potent
            > use
            /data get entity @s "neoforge:attachments"."fenvilia:attribute/flight"
            /data get entity @s "neoforge:attachments"."fenvilia:agility/development"
            > jump
            > wait 1
            > jump
            > look 100 65 0
            > sprint on
            > wait 2
            /data get entity @s Motion
            """;

    /** The values of the "has the following entity data" lines, in order. */
    private static List<String> data(String output) {
        // Captures the rest of each "entity data: " line, so the list is in the order of the
        // script's /data get lines: index 0 is the first read.
        return Pattern.compile("entity data: (.+)").matcher(output).results().map(m -> m.group(1)).toList();
    }

    /**
     * Takes the x component of a printed Motion list: "[1.2d, 0.0d, 0.0d]" gives 1.2, the text
     * between the opening bracket and the first 'd'.
     */
    private static double x(String motion) {
        return Double.parseDouble(motion.substring(1, motion.indexOf('d')));
    }

    @Test
    void theGeneSetsTheSprintSpeedAndTheLimiterLowersIt() throws Exception {
        List<String> out = data(FenviliaStartTest.run(FLY + "/fenvilia attributeLimiter flight 5\n> wait 1\n/data get entity @s Motion\n", "--op"));
        // Strips every non-digit, so "{value: 12}" gives 12.
        int gene = Integer.parseInt(out.get(0).replaceAll("\\D", ""));
        double development = Double.parseDouble(out.get(1).replaceAll("[^\\d.]", ""));
        // The limiter below takes 5 off the gene, so the gene must be at least 10 for the lowered
        // speed to stay meaningful.
        assertTrue(gene >= 10, out.toString());
        // Expected speed is gene / 10 times development: gene 12 and development 1.5 give 1.8;
        // with the limiter at 5, (12 - 5) / 10 * 1.5 = 1.05.
        assertEquals(gene / 10.0 * development, x(out.get(2)), 1e-3, out.toString());
        assertEquals((gene - 5) / 10.0 * development, x(out.get(3)), 1e-3, out.toString());
    }

    @Test
    void theFlightPenaltyStopsTheFlightWhereItIs() throws Exception {
        List<String> out = data(FenviliaStartTest.run(FLY + "/superpower add fenvilia:weakness/flight_penalty Player\n> wait 1\n"
                + "/data get entity @s Pos\n> wait 10\n/data get entity @s Pos\n/data get entity @s Motion\n", "--op"));
        assertTrue(x(out.get(2)) > 0, out.toString());
        // Position read twice, 10 ticks apart, must not change once the penalty is back.
        assertEquals(out.get(3), out.get(4), out.toString());
        assertEquals(0, x(out.get(5)), out.toString());
    }
}
