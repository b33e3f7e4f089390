package net.fenvilia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The suits' presentation techniques, on a suit a creative player builds at the advanced constructor, and the worn reactor's charge. */
class ExosuitPresentationSessionsTest {
    /** A fuelled reactor, an energy system and a capacity module fabricated; the suit is then chosen and made. */
    private static final String MODULES = """
            /gamemode creative
            /setblock 2 64 2 fenvilia:advanced_exosuit_constructor
            /setblock 1 64 2 fenvilia:advanced_exosuit_constructor[part=right]
            /give Player fenvilia:palladium_nugget
            > use 2 64 2
            > press Components
            > press Arc Reactor I
            > press Fabricate
            > press Components
            > press Energy System I
            > press Fabricate
            > press Components
            > press More >
            > press More >
            > press Energy Capasity
            > press Fabricate
            > press Construct
            > press Base: Mark II
            """;
    /** The reactor fuelled, the chestplate (slot 5) takes reactor, energy system and capacity module at the workshop. */
    private static final String FIT = """
            > hold 1
            > sneak on
            > use
            > shift 28
            > close
            > sneak off
            > use 2 64 2
            > press Workshop
            > click 49
            > click 14
            > shift 45
            > shift 46
            > press Energy >
            > shift 47
            > click 14
            > click 49
            > close
            """;
    /** The four parts, in hotbar slots 4 to 7, put on. */
    private static final String WEAR = """
            > hold 4
            > use
            > hold 5
            > use
            > hold 6
            > use
            > hold 7
            > use
            > wait 20
            """;

    @Test
    void theHeavySuitsPilotViewRunsOnlyWhileTheSuitIsPowered() throws Exception {
        // Helmet, leggings and boots go on first and the inventory is listed; only then is the
        // chestplate fitted and worn, so the two listings show the suit without it and with it.
        String output = FenviliaStartTest.run(MODULES + """
                > press Heavy Assault Exosuits
                > press Heavy Assault Exosuit Mark I
                > press Convert
                > wait 100
                > press Collect
                > close
                > hold 4
                > use
                > hold 6
                > use
                > hold 7
                > use
                > wait 20
                > inventory
                """ + FIT + """
                > hold 5
                > use
                > wait 20
                > inventory
                """, "--op");
        // Helmet, leggings and boots give the suit's power, but without its powered chestplate the pilot view is off.
        String power = "Power: fenvilia:items/exosuit/heavy_assault_mark1 (enabled: suit, ";
        // Right after "suit, " comes "missiles", so pilot_view is not between them; only the
        // listing taken before the chestplate can match this.
        assertTrue(output.contains(power + "missiles"), output);
        assertTrue(output.contains(power + "pilot_view, missiles"), output);
    }

    @Test
    void theMarkIIShoulderChannelRunsOnTheWornSuit() throws Exception {
        String output = FenviliaStartTest.run(MODULES + """
                > press Mark II
                > press #7
                > wait 100
                > press Collect
                > close
                """ + FIT + WEAR + """
                > inventory
                """, "--op");
        // The three channels must appear side by side, in this order, on the one listing.
        assertTrue(output.contains("shoulder_guns, shoulder_channel, laser_beam_left"), output);
    }

    /** (An electromagnetic pulse turns the suit off, and its armour goes with it.) */
    @Test
    void aWornPoweredMarkIIIGivesItsModelsArmourAndToughnessWhichTakeTheirShareOfAHit() throws Exception {
        // Survival comes before /damage, since a creative player takes no damage from it; the
        // pulse follows the health reading, so the hit meets the full armour.
        String output = FenviliaStartTest.run(MODULES + """
                > press Mark III
                > press #7
                > wait 100
                > press Collect
                > close
                """ + FIT + WEAR + """
                /gamemode survival
                /attribute @s minecraft:armor get
                /attribute @s minecraft:armor_toughness get
                /damage Player 10 minecraft:mob_attack
                /data get entity @s Health
                /effect give @s fenvilia:electromagnetic_pulse 5 1
                > wait 2
                /attribute @s minecraft:armor get
                """, "--op");
        // 67.5 is the attribute's total, well past the 20 points the damage counts.
        assertTrue(output.contains("minecraft:armor for entity Player is 67.5"), output);
        assertTrue(output.contains("minecraft:armor_toughness for entity Player is 12.0"), output);
        // At most 20 armour points count, 4% each: the hit of 10 takes 2.
        assertTrue(output.contains("Player has the following entity data: 18.0f"), output);
        // This second armour reading, two ticks into the pulse, must be 0.0.
        assertTrue(output.contains("minecraft:armor for entity Player is 0.0"), output);
    }

    /** (A defect rolled at login and the rolled body are taken off, and a respawn heals to 20, first.) */
    @Test
    void aChargedReactorWornOnTheChestKeepsTheHeartAttackDefectAway() throws Exception {
        // The defect goes back on only once the charged reactor is in the chest slot, after the
        // respawn has healed to 20.
        String output = FenviliaStartTest.run(FenviliaStartTest.ROLLED_BODY_OFF + """
                /superpower remove fenvilia:genetic_defect/heart_attack Player
                /kill
                /give Player fenvilia:arc_reactor_i[fenvilia:reactor={"energy":5000,"fuel":0,"tick":0}]
                > curio chest
                /superpower add fenvilia:genetic_defect/heart_attack Player
                > wait 2
                /data get entity @s Health
                > uncurio chest
                > wait 2
                /data get entity @s Health
                """, "--op");
        // Order matters: 20.0f while the reactor is worn must come before 2.0f after it is taken
        // off.
        assertTrue(output.matches("(?s).*entity data: 20\\.0f.*entity data: 2\\.0f.*"), output);
    }
}
