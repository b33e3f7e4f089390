package net.fenvilia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/** A player's sessions with a marksman's shot preview, the SSG 08's grip and bolt, and special rounds, typed into the launcher. */
class GunPresentationSessionsTest {
    private static final String SSG = "fenvilia:items/weapons/guns/ssg_08";
    /**
     * This is the exact HUD line for the ricochet target: a translucent black box naming the block
     * and its distance. The stone at z = 12, seen from the origin, gives 12 m.
     */
    private static final String LABEL = "HUD layer fenvilia:ricochet_target: box 80x14 #b0000000, \"Stone | 12 m\"";

    @Test
    void theMarksmansTrajectoryNamesTheBlockAnAimedGlockWillHit() throws Exception {
        // The first hud read comes before the preview is toggled and the second after, so exactly
        // one match shows the label only once the preview is on.
        String output = FenviliaStartTest.run("""
                /superpower add fenvilia:special_power/marksmanship Player
                /give Player fenvilia:glock_18
                /give Player fenvilia:bullet 30
                /setblock 0 64 12 minecraft:stone
                > hold 0
                > look 0.5 64.5 12
                > key fenvilia:items/weapons/guns/glock_18#reload
                > wait 40
                > release fenvilia:items/weapons/guns/glock_18#reload
                > key fenvilia:items/weapons/guns/glock_18#aim
                > wait 10
                > hud
                > key fenvilia:special_power/marksmanship#trajectory
                > release fenvilia:special_power/marksmanship#trajectory
                > wait 2
                > hud
                """, "--op");
        // Only once the preview is toggled on does the client's prediction name the stone 12 m ahead.
        assertEquals(1, output.split(Pattern.quote(LABEL), -1).length - 1, output);
    }

    @Test
    void theSsgAimsOnlyWithAFreeOffHandAndItsBoltWorksOnlyAfterAShot() throws Exception {
        // The slots are rifle 0, bullets 1 and dye 2. Each "hold 2, swap" moves the dye into the
        // off hand, or brings it back out before the second aim.
        String output = FenviliaStartTest.run("""
                /give Player fenvilia:ssg_08
                /give Player fenvilia:bullet 30
                /give Player minecraft:red_dye
                /setblock 0 64 6 minecraft:dirt
                /summon minecraft:zombie 0.5 64 8
                > hold 0
                > look 0.5 65 8
                > key %1$s#reload
                > wait 70
                > release %1$s#reload
                > hold 2
                > swap
                > hold 0
                > key %1$s#aim
                > wait 10
                > key %1$s#trigger
                > release %1$s#trigger
                > wait 30
                /data get entity @n[type=zombie] Health
                > hold 2
                > swap
                > hold 0
                > key %1$s#aim
                > wait 10
                > key %1$s#bolt
                > release %1$s#bolt
                > key %1$s#trigger
                > release %1$s#trigger
                > wait 30
                /data get entity @n[type=zombie] Health
                > key %1$s#trigger
                > release %1$s#trigger
                > wait 30
                /data get entity @n[type=zombie] Health
                > key %1$s#bolt
                > wait 25
                > key %1$s#trigger
                > release %1$s#trigger
                > wait 30
                /data get entity @n[type=zombie] Health
                """.formatted(SSG), "--op");
        // The dye in the off hand leaves no grip for the rifle: it doesn't aim, and the zombie is untouched.
        assertTrue(output.contains(SSG + "#aim takes no input now\nZombie has the following entity data: 20.0f"), output);
        // A loaded chamber takes no bolt; the first shot hits, the next waits for the bolt, which then lets the third kill.
        assertTrue(output.contains(SSG + "#bolt takes no input now"), output);
        // Two reads of 4.0 mean the shot after the refused bolt did 16 (20 - 16), and the next
        // trigger without a bolt fired nothing.
        assertEquals(2, output.split(Pattern.quote("Zombie has the following entity data: 4.0f"), -1).length - 1, output);
        // After the bolt, the third shot kills, so the nearest-zombie selector finds none.
        assertTrue(output.contains("No entity was found"), output);
    }

    @Test
    void anSsgFiresDestabilizerRoundsAndAnArmourPiercingRoundPassesThroughAZombie() throws Exception {
        String m4 = "fenvilia:items/weapons/guns/m4_carbine";
        // The cloak comes first so neither zombie walks up and breaks the line of fire.
        String output = FenviliaStartTest.run("""
                /superpower add fenvilia:special_power/umbrakinesis
                > key fenvilia:special_power/umbrakinesis#shadow_cloak
                > release fenvilia:special_power/umbrakinesis#shadow_cloak
                /give Player fenvilia:ssg_08
                /give Player fenvilia:bullet_destabilizer 5
                /summon minecraft:zombie 0.5 64 8
                > look 0.5 65 8
                > key %1$s#reload
                > wait 70
                > release %1$s#reload
                > key %1$s#aim
                > wait 10
                > key %1$s#trigger
                > release %1$s#trigger
                > wait 30
                /data get entity @n[type=zombie] Health
                /kill @e[type=zombie]
                /give Player fenvilia:m4_carbine
                /give Player fenvilia:bullet_armor_piercing 30
                /summon minecraft:zombie 0.5 64 3.5
                /summon minecraft:zombie 0.5 64 5.5
                > hold 1
                > look 0.5 65.5 5.5
                > key %2$s#reload
                > wait 60
                > release %2$s#reload
                > key %2$s#aim
                > wait 10
                > key %2$s#trigger
                > release %2$s#trigger
                > wait 30
                /data get entity @e[type=zombie,sort=furthest,limit=1] Health
                """.formatted(SSG, m4), "--op");
        // The destabilizer goes in first, at the level its held-back damage waits for: 16 x 0.5.
        assertTrue(output.contains("Zombie has the following entity data: 12.0f"), output);
        // The far zombie of the two in line (which the cloak keeps from coming at the player) takes the round's retained 70%: 6 x 0.9 x 0.7.
        assertTrue(output.contains("Zombie has the following entity data: 16.22"), output);
    }

    @Test
    void anArmouredZombieTakesLessFromAPlainM4RoundThanFromAnArmourPiercingOne() throws Exception {
        // Each run of this block summons a fresh zombie with 20 armour points at z = 4.5, fires
        // one round and reads that zombie's health.
        String fire = """
                /summon minecraft:zombie 0.5 64 4.5
                /attribute @n[type=zombie] minecraft:armor base set 20
                > key %1$s#reload
                > wait 60
                > release %1$s#reload
                > key %1$s#aim
                > wait 10
                > key %1$s#trigger
                > release %1$s#trigger
                > wait 30
                /data get entity @n[type=zombie] Health
                """.formatted("fenvilia:items/weapons/guns/m4_carbine");
        // One round of each kind is given, so each reload loads only that kind. The kill and wait
        // clear the first zombie, so the second read is the new one. The expected reads are 20 -
        // 1.92 = 18.08 and 20 - 3.53 = 16.468.
        String output = FenviliaStartTest.run("""
                /superpower add fenvilia:special_power/umbrakinesis
                > key fenvilia:special_power/umbrakinesis#shadow_cloak
                > release fenvilia:special_power/umbrakinesis#shadow_cloak
                /give Player fenvilia:m4_carbine
                /give Player fenvilia:bullet 1
                > look 0.5 65.5 4.5
                """ + fire + """
                /kill @e[type=zombie]
                > wait 20
                /give Player fenvilia:bullet_armor_piercing 1
                """ + fire, "--op");
        // The cloak keeps each zombie still. Armour takes 68% of a plain round's 6 (20 points less 6 / 2, 4% each), but only half its 69.2% of the piercing round's 5.4.
        assertTrue(output.matches("(?s).*entity data: 18\\.08f\\R.*entity data: 16\\.468\\d*f\\R.*"), output);
    }
}
