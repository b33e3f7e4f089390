/*
 * Each test plays one scripted session through FenviliaStartTest.run with "--op" and checks the
 * printed output, where slash lines are game commands and "> " lines are player actions. The
 * sessions are built by joining text blocks: BENCH places the two-block constructor and fabricates
 * the reactor, energy system and capacity module, and FUEL then loads the given nugget into the
 * reactor in hotbar slot 1. MARK_IV extends both and leaves a fitted, worn Mark IV in survival at
 * (1, 64, -8). Because data() returns values in the order they were printed, each assertion's list
 * index follows the order of the script's /data get commands.
 */
package net.fenvilia;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * What a worn suit runs, on suits a creative player builds at the advanced constructor: the
 * foot-repulsor flight, altitude icing, the heavy shoulder missiles, the unibeam and the flares.
 */
class ExosuitSystemsSessionsTest {
    /** The constructor placed; a fuelled reactor's Arc Reactor I, Energy System I and a capacity module fabricated. */
    private static final String BENCH = """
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
            """;

    /** The reactor (slot 1) takes the nugget (slot 0). */
    private static final String FUEL = """
            > hold 1
            > sneak on
            > use
            > shift 28
            > close
            > sneak off
            """;

    /**
     * A Mark IV with Foot Repulsors I, Unibeam I and a loaded flare launcher, dressed at its own
     * platform and worn in survival at (1, 64, -8).
     */
    private static final String MARK_IV = BENCH + """
            > press Components
            > press Hip Flare Launcher
            > press Fabricate
            > press Components
            > press Dressing Platform II
            > press Fabricate
            > press Components
            > press < Back
            > press Repulsor Modules
            > press Fabricate
            > press Components
            > press Repulsor Modules
            > press Chest
            > press Fabricate
            > press Construct
            > press Base: Mark II
            > press >
            > press Mark IV
            > press #7
            > wait 100
            > press Collect
            > close
            /give Player fenvilia:flare 16
            """ + FUEL + """
            > use 2 64 2
            > press Workshop
            > click 17
            > click 14
            > click 18
            > click 15
            > click 19
            > click 16
            > shift 45
            > shift 46
            > shift 50
            > shift 51
            > press Energy >
            > shift 47
            > press < Systems
            > press Weapons >
            > press Flares
            > shift 48
            > press Load flares
            > click 14
            > click 17
            > click 15
            > click 18
            > click 16
            > click 19
            > close
            /tp @s 0.5 64 -2
            > hold 5
            > use 0 63 -3
            > use 0 64 -3
            > shift 39
            > shift 4
            > shift 5
            > shift 6
            > close
            /tp @s 1.0 64.125 -2.0
            > wait 130
            /tp @s 1.0 64 -8.0
            /gamemode survival
            /superpower remove fenvilia:attributes Player
            """;

    /** The values of the "has the following entity data" lines, in order. */
    private static List<String> data(String output) {
        // The pattern has no DOTALL flag, so "." stops at the line end and each match captures the
        // rest of one line; a printed "[1.0d, 65.2d, -8.0d]" Pos comes back as that exact text.
        // Any line holding "entity data: " counts, zombie readings included.
        return Pattern.compile("entity data: (.+)").matcher(output).results().map(m -> m.group(1)).toList();
    }

    /**
     * The two jumps one tick apart form the double tap, and the 20 ticks after it let the hover
     * settle before the first position is read.
     */
    @Test
    void aPoweredMarkIVWithFootRepulsorsIHoversAfterADoubleTappedJumpAndFliesForwardSprinting() throws Exception {
        // The inventory dump comes after the 200-tick wait and lists the enabled powers that the
        // next assertions search.
        String output = FenviliaStartTest.run(MARK_IV + """
                > wait 200
                > inventory
                > jump
                > wait 1
                > jump
                > wait 20
                /data get entity @s Pos
                > look 100 65 -8
                > sprint on
                > wait 10
                /data get entity @s Pos
                """, "--op");
        // Only the flight of the boots' own tier is on.
        assertTrue(output.contains(", foot_flight_1, "), output);
        assertFalse(output.contains("foot_flight_2"), output);
        // Index 0 is the position read after the hover, and index 1 is the position read after ten
        // ticks of sprinting toward x = 100.
        var pos = data(output);
        // The x and z stay at the worn position's 1.0 and -8.0, while y reads 65 point something,
        // above the 64 where the player stood.
        assertTrue(pos.get(0).matches("\\[1\\.0d, 65\\.\\d+d, -8\\.0d\\]"), pos.toString());
        // The substring from index 1 up to the first 'd' is the x value, so "[12.4d, ..." gives
        // 12.4; anything above 10 means the suit moved over 9 blocks forward from x = 1.0.
        assertTrue(Double.parseDouble(pos.get(1).substring(1, pos.get(1).indexOf('d'))) > 10, pos.toString());
    }

    /**
     * The Mark II gets its repulsors and three other modules at the workshop, then flies high
     * enough for icing to start.
     */
    @Test
    void aPoweredMarkIIHoveringAtAltitudeGathersIceOnItsChestplateAndTheHudShowsIt() throws Exception {
        // After the 200-tick wait the player is teleported to y 240, and the double-tapped jump
        // begins a hover there.
        String output = FenviliaStartTest.run(BENCH + """
                > press Components
                > press < Back
                > press Repulsor Modules
                > press Fabricate
                > press Construct
                > press Base: Mark II
                > press Mark II
                > press #7
                > wait 100
                > press Collect
                > close
                """ + FUEL + """
                > use 2 64 2
                > press Workshop
                > click 50
                > click 14
                > click 52
                > click 16
                > shift 45
                > shift 46
                > shift 48
                > press Energy >
                > shift 47
                > click 14
                > click 50
                > click 16
                > click 52
                > close
                > hold 5
                > use
                > hold 6
                > use
                > hold 7
                > use
                > hold 8
                > use
                /gamemode survival
                /superpower remove fenvilia:attributes Player
                > wait 200
                /tp @s 0.5 240 0.5
                > jump
                > wait 1
                > jump
                > wait 20
                /data get entity @s Pos
                /data get entity @s equipment.chest.components."fenvilia:exosuit_icing"
                > hud
                """, "--op");
        // Index 0 is the position, and index 1 is the chestplate's fenvilia:exosuit_icing
        // component.
        var read = data(output);
        // The x stays at 0.5 and the printed height starts with 2, as a height near 240 does, so
        // the hover held at altitude.
        assertTrue(read.get(0).startsWith("[0.5d, 2"), read.toString());
        // The amount must be a positive integer with no leading zero, the cap must read 200, and
        // blocked must be the SNBT byte false.
        assertTrue(read.get(1).matches("\\{amount: [1-9]\\d*, maximum: 200, blocked: 0b\\}"), read.toString());
        // The HUD dump names the icing layer together with the texture it draws.
        assertTrue(output.contains("HUD layer fenvilia:suit_icing: texture minecraft:textures/misc/powder_snow_outline.png"), output);
    }

    /**
     * The Heavy Assault suit gets a shoulder missile launcher and six missiles, loaded at the
     * workshop.
     */
    @Test
    void theHeavyShoulderMissilesFireOnceTheBayHasOpenedAndHurtAZombie() throws Exception {
        // The %1$s in the key lines is replaced with this prefix, so "key %1$sweapons" presses
        // fenvilia:items/exosuit/heavy_assault_mark1#weapons.
        String heavy = "fenvilia:items/exosuit/heavy_assault_mark1#";
        // The bay is opened, aimed and armed in that order, and the 45-tick wait before the fire
        // key gives it time to open.
        String output = FenviliaStartTest.run(BENCH + """
                > press Components
                > press More >
                > press Shoulder Missile Launcher
                > press Fabricate
                > press Construct
                > press Base: Mark II
                > press Heavy Assault Exosuits
                > press Heavy Assault Exosuit Mark I
                > press Convert
                > wait 100
                > press Collect
                > close
                /give Player fenvilia:missile 6
                """ + FUEL + """
                > use 2 64 2
                > press Workshop
                > click 50
                > click 14
                > shift 45
                > shift 46
                > shift 48
                > press Load
                > press Energy >
                > shift 47
                > click 14
                > click 50
                > close
                > hold 5
                > use
                > hold 6
                > use
                > hold 7
                > use
                > hold 8
                > use
                > hold 0
                /gamemode survival
                > wait 100
                /summon minecraft:zombie 0.5 64 8.5
                > look 0.5 65 8.5
                > key %1$sweapons
                > key %1$swrist_missile_open
                > key %1$swrist_missile_aim
                > key %1$swrist_missile_arm
                > wait 45
                > key %1$swrist_missile_fire
                > wait 20
                /data get entity @n[type=zombie] Health
                """.formatted(heavy), "--op");
        // The launch sound's subtitle shows that a missile left the bay.
        assertTrue(output.contains("Subtitle: fenvilia:exosuit_missile_launch"), output);
        // (1?\d|0) matches whole parts from 0 to 19 only, so 20.0f fails and the zombie must have
        // lost health.
        assertTrue(output.matches("(?s).*Zombie has the following entity data: (1?\\d|0)\\.\\d+f.*"), output);
    }

    /** The bolt leaves the chest emitter along the look, so it meets the zombie where the wearer looks at its body. */
    @Test
    void aMarkIVsUnibeamBlastHurtsTheZombieItsWearerLooksAt() throws Exception {
        // The zombie stands six blocks straight along -z from the wearer at (1, 64, -8), and the
        // look at y 65 aims at its body. The blast key is held for 70 ticks and then released.
        String output = FenviliaStartTest.run(MARK_IV + """
                > wait 5500
                /summon minecraft:zombie 1.0 64 -14.0
                > look 1.0 65 -14.0
                > key fenvilia:items/exosuit/mark4#unibeam_blast_input
                > wait 70
                > release fenvilia:items/exosuit/mark4#unibeam_blast_input
                > wait 5
                /data get entity @n[type=zombie] Health
                """, "--op");
        assertTrue(output.contains("Subtitle: fenvilia:repulsor_blast"), output);
        // A health of 0.0f means the blast killed the zombie.
        assertTrue(output.contains("Zombie has the following entity data: 0.0f"), output);
    }

    /** The first press puts the launcher out, its open timer runs, and the next press launches a flare from each hip. */
    @Test
    void aMarkIVLaunchesItsFlaresOnceTheLauncherIsOut() throws Exception {
        // This prefix fills %1$s in the script, as the heavy test's does, to name the Mark IV's
        // keys.
        String m4 = "fenvilia:items/exosuit/mark4#";
        // Each press is released before the next, and the /kill at the end counts the suit_flare
        // entities still in the world.
        String output = FenviliaStartTest.run(MARK_IV + """
                > wait 100
                > key %1$sweapons
                > key %1$sflare_forward
                > release %1$sflare_forward
                > wait 10
                > key %1$sflare_forward
                > release %1$sflare_forward
                /kill @e[type=fenvilia:suit_flare]
                """.formatted(m4), "--op");
        // Under DOTALL the ignition subtitle must come before "Killed 2 entities", one flare for
        // each hip.
        assertTrue(output.matches("(?s).*Subtitle: fenvilia:ignition.*Killed 2 entities.*"), output);
    }
}
