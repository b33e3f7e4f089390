package net.fenvilia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The cybernetic eye's zoom, the left cybernetic arm's swing and arms, x-ray vision and the smell check, as a player reaches them. */
class CyberneticSensesSessionsTest {
    @Test
    void theEyeZoomsWhileItsKeyIsHeldAndTheLeftArmTakesTheSwing() throws Exception {
        String output = FenviliaStartTest.run("""
                /give Player fenvilia:cybernetic_station
                /give Player fenvilia:cybernetic_arm
                /give Player fenvilia:cybernetic_eye
                > key fenvilia:items/utility/cybernetic_station#deploy
                > release fenvilia:items/utility/cybernetic_station#deploy
                > wait 150
                > key fenvilia:cybernetics/cybernetic_station#open
                > release fenvilia:cybernetics/cybernetic_station#open
                > click 41
                > click 2
                > button 100
                > wait 230
                > inventory
                > click 40
                > click 5
                > button 100
                > wait 230
                > button 102
                > inventory
                > key fenvilia:cybernetics/cybernetics#eye_zoom
                > wait 10
                > hud
                > release fenvilia:cybernetics/cybernetics#eye_zoom
                > wait 10
                > hud
                """, "--op");
        // The eye alone gives no arm techniques; the arm in the left slot does.
        assertTrue(output.contains("Power: fenvilia:cybernetics/cybernetics (enabled: hacker_load, arm_sacrifice)")
                && output.contains("arm_sacrifice, arm_melee_swing, arm_visible_arms)"), output);
        // The client's copy of the held zoom narrows the frame's field of view to a quarter; let go, it is back.
        assertTrue(output.matches("(?s).*Field of view: 17\\.5\\R.*Field of view: 70\\.0\\R.*"), output);
    }

    @Test
    void xRayVisionTakesItsKeyOnceItIsBought() throws Exception {
        String output = FenviliaStartTest.run("""
                /superpower add fenvilia:special_power/enhanced_senses
                > key fenvilia:special_power/enhanced_senses#x_ray_vision
                > buy fenvilia:special_power/enhanced_senses#x_ray_vision_dummy
                > key fenvilia:special_power/enhanced_senses#x_ray_vision
                > wait 5
                > inventory
                """, "--op");
        assertTrue(output.contains("fenvilia:special_power/enhanced_senses#x_ray_vision takes no input now"), output);
        assertTrue(output.contains("Power: fenvilia:special_power/enhanced_senses (enabled: x_ray_vision_dummy, x_ray_vision)"), output);
    }

    @Test
    void theSmellCheckFindsAnEntityTypeByItsNamespacedId() throws Exception {
        String output = FenviliaStartTest.run("""
                /superpower add fenvilia:special_power/enhanced_senses
                > buy fenvilia:special_power/enhanced_senses#enhanced_smell_dummy
                /summon fenvilia:human ~ ~ ~3
                /enhancedSenses smell fenvilia:human 10
                """, "--op");
        assertTrue(output.contains("Detected fenvilia:human within 10 blocks."), output);
    }

    @Test
    void withNoStabilityLeftAHijackingEpisodePressesAKeyOfTheAbilityBar() throws Exception {
        String output = FenviliaStartTest.run("""
                /attribute Player fenvilia:cybernetic_capacity_multiplier base set 0.01
                /attribute Player fenvilia:cyberpsychosis_frequency base set 1024
                /attribute Player fenvilia:cyberpsychosis_severity_weight base set 1024
                /attribute Player fenvilia:cyberpsychosis_duration base set 0.25
                /give Player fenvilia:cybernetic_station
                /give Player fenvilia:cybernetic_eye
                > key fenvilia:items/utility/cybernetic_station#deploy
                > wait 150
                > key fenvilia:cybernetics/cybernetic_station#open
                > click 40
                > click 2
                > button 100
                > wait 230
                > button 102
                """ + "> wait 10\n> inventory\n".repeat(60), "--op");
        // The eye takes all of the shrunken capacity, and nearly every episode is a hijacking or a blackout: a hijacking
        // presses one of the key-bound base abilities, the bar's first page.
        assertTrue(output.matches("(?s).*Power: fenvilia:base_abilities \\(enabled: [^)]*(sonic_boom|jump|leap|breath_(ingest|stream|wind|scream)).*"), output);
    }
}
