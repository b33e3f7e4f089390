package net.fenvilia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/** The techniques that wait on a held crouch, a slow field or a full skill point, as a player reaches them. */
class TimedTechniquesSessionsTest {
    /**
     * Captures only the third of the three doubles a Motion read prints, the motion along z, which
     * is where the look points.
     */
    private static final Pattern Z = Pattern.compile("Player has the following entity data: \\[[-\\d.]+d, [-\\d.]+d, ([-\\d.]+)d]");

    @Test
    void aLongJumperLeapsWhenACrouchHeldHalfASecondIsLetGoAndNotAfterAShortOne() throws Exception {
        String b = "fenvilia:base_abilities#";
        String output = FenviliaStartTest.run("> key " + b + "long_jump\n" + """
                > look 0.5 66 20
                > sneak on
                > wait 5
                > sneak off
                > wait 1
                /data get entity @s Motion
                > sneak on
                > wait 25
                > sneak off
                > wait 1
                /data get entity @s Motion
                """, "--op");
        // Each find moves on to the next Motion read, so the first match is the short crouch and
        // the second the long one.
        Matcher motion = Z.matcher(output);
        // A crouch of five ticks charges nothing; one of 25 fills the charge, and letting go leaps along the look.
        assertTrue(motion.find() && Double.parseDouble(motion.group(1)) == 0, output);
        assertTrue(motion.find() && Double.parseDouble(motion.group(1)) > 0.5, output);
    }

    @Test
    void theSlowFieldsProjectileAuraTakesItsKeyOnlyWhileTheFieldIsOn() throws Exception {
        String s = "fenvilia:special_power/space_time_manipulation#";
        // The aura's key is pressed once before the field's keys, and must report that it takes no
        // input; it is pressed again after time_technique_use, with the field on.
        String output = FenviliaStartTest.run("/superpower add fenvilia:special_power/space_time_manipulation\n> buy " + s
                + "time_slow_dummy\n> key " + s + "projectile_time_scale\n> key " + s + "time_slow\n> key " + s + "time_technique_use\n> release "
                + s + "time_technique_use\n> key " + s + "projectile_time_scale\n" + """
                /give Player minecraft:bow
                /give Player minecraft:arrow
                > look 0.5 65.62 30
                > use
                > wait 20
                > release
                > wait 64
                /data get entity @n[type=arrow] Pos
                """, "--op");
        assertTrue(output.contains(s + "projectile_time_scale takes no input now"), output);
        // Past the field's five blocks the aura still holds the arrow back: a free one lies some twenty blocks away by now.
        assertTrue(output.matches("(?s).*Arrow has the following entity data: \\[0\\.\\d+d, 6\\d\\.\\d+d, [0-4]\\.\\d+d].*"), output);
    }

    @Test
    void aMarksmansShotsTurnIntoASkillPointWhenTheirProgressionReachesTheRate() throws Exception {
        // The attachment path in a is left open on purpose; each use appends a name and the
        // closing quote.
        String g = "fenvilia:items/weapons/guns/glock_18#", a = "/data get entity @s \"neoforge:attachments\".\"fenvilia:marksmanship/";
        // One shot is a press and release of the trigger, five ticks for it to land, then both
        // attachments read in this order.
        String shot = "> key " + g + "trigger\n> release " + g + "trigger\n> wait 5\n" + a + "progression\"\n" + a + "skillpoints\"\n";
        String output = FenviliaStartTest.run("""
                /superpower add fenvilia:special_power/marksmanship
                /gamerule fenvilia:skillpoint_rate 6
                /give Player fenvilia:glock_18
                /give Player fenvilia:bullet 30
                > look 0.5 65 8
                """ + "> key " + g + "aim\n> key " + g + "reload\n> wait 40\n> release " + g + "reload\n" + shot + shot, "--op");
        // The first shot's 3 stays progression; the second reaches the rate of 6 and becomes one point.
        assertTrue(output.matches("(?s).*\\{value: 3}\\RFound no elements matching [^\\n]*skillpoints\"\\R.*"
                + "\\{value: 0}\\RPlayer has the following entity data: \\{value: 1}.*"), output);
    }
}
