/*
 * Most tests script a session through FenviliaStartTest.run and check the returned transcript with
 * substring and regex matches. aZombieHuntsTheNearerHumanButNotWhileFrozen instead hands MixinGame
 * this class's name and the method name zombieTargets, and that public static method builds its
 * scene on the server and ticks the zombie by hand. The two constants are power and gun paths that
 * text blocks splice in through the %1$s and %2$s placeholders of formatted. One test also times
 * its whole session on the wall clock.
 */
package net.fenvilia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import launcher.MixinGame;
import net.fenvilia.entity.FenviliaEntities;
import net.fenvilia.entity.Human;
import net.fenvilia.power.SerumEffects;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.zombie.Zombie;
import org.junit.jupiter.api.Test;

/**
 * The stand-in world's part in a player's sessions: chunks kept loaded around the player, the
 * fold's chunk views, the flat world's biome and structure starts, mobs' goals, statistics,
 * placed blocks and the world's damage.
 */
class WorldSessionsTest {
    /**
     * This goes into the text blocks as %1$s, or as %2$s when MILKOR is the first argument.
     */
    private static final String SPACE_TIME = "fenvilia:special_power/space_time_manipulation";
    private static final String MILKOR = "fenvilia:items/weapons/guns/milkor_mgl";

    @Test
    void atSpawnAGrenadeFlightAndATimeLoopFindTheirChunksLoaded() throws Exception {
        // The zombie stands 8 blocks down the line of sight, the launcher is given a 100-tick
        // reload, and the time loop is bought and started only after the grenade part.
        String output = FenviliaStartTest.run("""
                /give Player fenvilia:milkor_mgl
                /give Player fenvilia:40mm_impact_grenade 6
                /superpower add fenvilia:special_power/umbrakinesis
                > key fenvilia:special_power/umbrakinesis#shadow_cloak
                > release fenvilia:special_power/umbrakinesis#shadow_cloak
                /summon minecraft:zombie 0.5 64 8.5
                > look 0.5 65 8.5
                > key %1$s#reload
                > wait 100
                > release %1$s#reload
                > key %1$s#aim
                > key %1$s#trigger
                > release %1$s#trigger
                > wait 40
                /data get entity @n[type=zombie] Health
                /superpower add %2$s
                > buy %2$s#time_loop_dummy
                > key %2$s#time_loop
                > wait 2
                > key %2$s#time_technique_secondary
                > wait 2
                """.formatted(MILKOR, SPACE_TIME), "--op");
        // The explosion subtitle shows that the grenade burst where its flight took it.
        assertTrue(output.contains("Subtitle: minecraft:entity.generic.explode"), output);
        // The shadow cloak keeps the zombie where it stands, in the grenade's line.
        assertTrue(output.contains("Zombie has the following entity data: 8.0f"), output);
        // The saved message with its 120 seconds and radius 5 shows that the time loop ran its
        // save.
        assertTrue(output.contains("Time Loop saved - 120 seconds, radius 5"), output);
    }

    @Test
    void anOpenFoldKeepsTheGameTickingAndAFallingZombieComesOutAtItsOtherEnd() throws Exception {
        // nanoTime is taken before the session so that the check at the end measures the whole
        // run, including the 100 ticks with the fold open.
        long start = System.nanoTime();
        // End a is at 3.5 66 3.5 and end b is 9 blocks along z; the player is moved 41 blocks away
        // before the zombie is summoned 3 blocks above end a.
        String output = FenviliaStartTest.run("""
                /superpower add %1$s
                > buy %1$s#spatial_folding_dummy
                /spaceTimeManipulation folding a 3.5 66 3.5 0 90
                /spaceTimeManipulation folding b 3.5 66 12.5 0 -90
                /spaceTimeManipulation folding open
                > wait 100
                /tp @s -40.5 64 0.5
                /summon minecraft:zombie 3.5 69 3.5
                > wait 40
                /data get entity @n[type=zombie] Pos
                """.formatted(SPACE_TIME), "--op");
        assertTrue(output.contains("Subtitle: fenvilia:portal_open"), output);
        // The zombie must rest on the ground at end b's x and z, which it can reach only through
        // the fold.
        assertTrue(output.contains("Zombie has the following entity data: [3.5d, 64.0d, 12.5d]"), output);
        // 60_000_000_000 nanoseconds is one minute, so the session has to finish in under a
        // minute.
        assertTrue(System.nanoTime() - start < 60_000_000_000L, output);
    }

    @Test
    void aPlayerFallingIntoAnOpenFoldComesOutAtItsOtherEnd() throws Exception {
        // The player is placed 4 blocks above end a, and end b is far off at 30.5 80 -19.5, so the
        // expected position can be reached only through the fold.
        String output = FenviliaStartTest.run("""
                /superpower add %1$s
                > buy %1$s#spatial_folding_dummy
                /spaceTimeManipulation folding a 5.5 70 5.5 0 90
                /spaceTimeManipulation folding b 30.5 80 -19.5 0 -90
                /spaceTimeManipulation folding open
                /tp @s 5.5 74 5.5
                > wait 30
                /data get entity @s Pos
                """.formatted(SPACE_TIME), "--op");
        // The player's fall reaches the server as the client's moves, where the fold carries it.
        assertTrue(output.contains("Player has the following entity data: [30.5d, 64.0d, -19.5d]"), output);
    }

    @Test
    void anExplorerAiFindsThePlainsAndTheVillageThatLocateFinds() throws Exception {
        String output = FenviliaStartTest.run("""
                /give Player fenvilia:ai_chip 2
                /give Player fenvilia:advanced_neural_processor 2
                /give Player fenvilia:advanced_electronics 2
                /give Player fenvilia:memory_module 2
                /setblock 3 64 0 fenvilia:ai_development_station
                > use 3 64 0
                > press AI name
                > type Friday
                > press Explorer
                > press Utility
                > press Create Core
                > click 1
                > click 0
                > press Bind Chip
                > shift 1
                > close
                /setblock 0 64 3 fenvilia:ai_terminal
                > use 0 64 3
                > shift 36
                > close
                Friday status
                Friday find biome minecraft:plains
                > wait 20
                Friday find structure minecraft:village_plains
                > wait 100
                /locate structure minecraft:village_plains
                """, "--op");
        // The status reply must report no unavailable chunks before any search begins.
        assertTrue(output.contains("0 unavailable chunks"), output);
        assertTrue(output.contains("Friday: Found minecraft:plains at 0, 64, 0 (sampled biome location)."), output);
        // The coordinates are taken from the AI's answer, negative or not, so that vanilla /locate
        // can be checked against them.
        Matcher found = Pattern.compile("Found minecraft:village_plains at X: (-?\\d+), Z: (-?\\d+) \\(map coordinates\\)").matcher(output);
        assertTrue(found.find(), output);
        // /locate prints "~" for the height, so only x and z are compared.
        assertTrue(output.contains("The nearest minecraft:village_plains is at [" + found.group(1) + ", ~, " + found.group(2) + "]"), output);
    }

    @Test
    void aBoughtHumanWalksToItsOwnerMoreThan20BlocksOff() throws Exception {
        // The human starts at x 2.5 and the owner is moved to x 24.5, 22 blocks away; the regex
        // then expects x from 4 to 19 after 20 ticks and from 20 to 24 after 40 more.
        String output = FenviliaStartTest.run("""
                /summon fenvilia:human 2.5 64 0.5
                /give Player minecraft:netherite_ingot
                > use fenvilia:human
                /tp @s 24.5 64 0.5
                > wait 20
                /data get entity @n[type=fenvilia:human] Pos
                > wait 40
                /data get entity @n[type=fenvilia:human] Pos
                """, "--op");
        // On its way after a second (not teleported), then by its owner three seconds in (read before a stroll there takes it off).
        assertTrue(output.matches("(?s).*This human now follows you\\..*Human has the following entity data: \\[([4-9]|1\\d)\\.\\d+d, 64\\.0d, [^]]+]"
                + "\\RHuman has the following entity data: \\[2[0-4]\\.\\d+d, 64\\.0d, [^]]+].*"), output);
    }

    @Test
    void twoAdultHumansFedBreadHaveAChild() throws Exception {
        String output = FenviliaStartTest.run("""
                /summon fenvilia:human 2.5 64 0.5
                /summon fenvilia:human -1.5 64 0.5
                /give Player minecraft:bread 2
                /tp Player 1.5 64 0.5
                > use fenvilia:human
                /tp Player -0.5 64 0.5
                > use fenvilia:human
                > wait 70
                /kill @e[type=fenvilia:human]
                """, "--op");
        // Two adults and one child make three humans, so the kill count shows that exactly one
        // child was born.
        assertTrue(output.contains("Killed 3 entities"), output);
    }

    @Test
    void aBoughtHumanWithAGunShootsTheZombieItsOwnerHit() throws Exception {
        String output = FenviliaStartTest.run("""
                /summon fenvilia:human 2.5 64 0.5
                /give Player minecraft:netherite_ingot
                > use fenvilia:human
                /give Player fenvilia:glock_18
                /give Player fenvilia:bullet 30
                > sneak on
                > use fenvilia:human
                > click 69
                > click 4
                > click 70
                > click 5
                > close
                > sneak off
                /summon minecraft:zombie 0.5 64 3
                > attack zombie
                /data get entity @n[type=zombie] Health
                > wait 60
                /data get entity @n[type=zombie] Health
                """, "--op");
        assertTrue(output.contains("This human now follows you."), output);
        assertTrue(output.contains("Subtitle: fenvilia:glock_18"), output);
        // The alternation also matches the reply when the zombie is already dead; group(1) is then
        // null and that case passes.
        Matcher health = Pattern.compile("Zombie has the following entity data: ([\\d.]+)f|No entity was found").matcher(output);
        // The owner's hit takes 2; the Human may already have fired in the same tick.
        assertTrue(health.find() && (health.group(1) == null || Float.parseFloat(health.group(1)) <= 18.0F), output);
        // The second reading, 60 ticks later, must be strictly below 18, that is more than the
        // owner's 2, so the Human's shots must have landed.
        assertTrue(health.find() && (health.group(1) == null || Float.parseFloat(health.group(1)) < 18.0F), output);
    }

    @Test
    void aZombieHuntsTheNearerHumanButNotWhileFrozen() throws Throwable {
        // The test passes the method to MixinGame by name; its assertion errors come back through
        // the Throwable that this method declares.
        MixinGame.run(WorldSessionsTest.class.getName(), "zombieTargets");
    }

    public static void zombieTargets() {
        MinecraftServer server = TestGame.server();
        ServerLevel level = server.overworld();
        // The player "Far" is 12 blocks from the zombie and the human only 4, so the human is the
        // nearer target.
        TestGame.player(server, "Far", new ArrayList<>()).setPos(12.5, 64.0, 0.5);
        Human human = FenviliaEntities.HUMAN.get().create(level, EntitySpawnReason.COMMAND);
        human.setPos(4.5, 64.0, 0.5);
        // Both the human and the zombie are added to the level, where the zombie's search for a
        // target can find them.
        level.addFreshEntity(human);
        Zombie zombie = EntityType.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
        zombie.setPos(0.5, 64.0, 0.5);
        level.addFreshEntity(zombie);
        // The 100-tick freeze outlasts the single tick that follows, so the effect is still on
        // during that tick.
        zombie.addEffect(new MobEffectInstance(SerumEffects.FROZEN, 100));
        zombie.tick();
        assertNull(zombie.getTarget());
        // After the effect is removed, a single tick must be enough for the zombie to choose the
        // human.
        zombie.removeEffect(SerumEffects.FROZEN);
        zombie.tick();
        assertEquals(human, zombie.getTarget());
    }

    @Test
    void jumpsAndHitsCountInTheStatisticObjectivesAndRaiseDevelopment() throws Exception {
        // A progress rate of 1 lets two jumps and two hits raise development above 0.2 within the
        // session.
        String output = FenviliaStartTest.run("""
                /gamerule fenvilia:attribute_progress_rate 1
                > jump
                > wait 10
                > jump
                > wait 10
                /summon minecraft:zombie 0.5 64 2.5
                > attack zombie
                > wait 20
                > attack zombie
                > wait 30
                /data get entity @s "neoforge:attachments"."fenvilia:agility/development"
                /data get entity @s "neoforge:attachments"."fenvilia:offense/development"
                """, "--op");
        // The two readouts come in the order of the /data commands, agility first and offense
        // second, and the loop checks each in turn.
        Matcher development = Pattern.compile("Player has the following entity data: \\{value: ([\\d.]+)f}").matcher(output);
        for (int category = 0; category < 2; category++) {
            assertTrue(development.find() && Float.parseFloat(development.group(1)) > 0.2F, output);
        }
    }

    @Test
    void aPlacedStandStandsWholeAndAPlacedMarkVSuitcaseHoldsTheSuitItPutsOn() throws Exception {
        // The stand is used from its placed block and from a point above it, and a Mark V suit is
        // then fabricated, collected, put on from its case, and charged at the workshop before the
        // final inventory.
        String output = FenviliaStartTest.run("""
                /give Player fenvilia:exosuit_stand
                > use 2 63 2
                > use 3 66 3
                > close
                /gamemode creative
                /setblock 2 64 2 fenvilia:advanced_exosuit_constructor
                /setblock 1 64 2 fenvilia:advanced_exosuit_constructor[part=right]
                /give Player fenvilia:palladium_nugget 8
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
                > press >
                > press Mark V
                > press #7
                > wait 100
                > press Collect
                > close
                > hold 1
                > sneak on
                > use
                > shift 28
                > close
                > sneak off
                > use 2 64 2
                > press Workshop
                > click 48
                > click 13
                > shift 45
                > shift 46
                > press Energy >
                > shift 47
                > click 13
                > click 48
                > close
                > hold 4
                > use 2 63 0
                > use 2 64 0
                > wait 300
                > inventory
                """, "--op");
        assertTrue(output.contains("Screen: StandScreen \"Exosuit Stand\""), output);
        assertTrue(output.contains("Set own game mode to Creative Mode"), output);
        // The inventory must list the exosuit chestplate in the chest slot, which shows that the
        // suit was put on.
        assertTrue(output.contains("  chest: fenvilia:exosuit_chestplate x1"), output);
        // The suit's power must be listed as enabled.
        assertTrue(output.contains("Power: fenvilia:items/exosuit/mark5 (enabled: suit"), output);
    }

    @Test
    void rainHurtsThePureEnergyFormUnderTheSkyUntilTheWeatherClears() throws Exception {
        // The electrokinesis path is spliced in as %1$s; pure_toggle turns the form on before the
        // rain starts.
        String output = FenviliaStartTest.run("""
                /superpower add %1$s
                > buy %1$s#pure_energy_upgrade
                > wait 2
                > key %1$s#pure_toggle
                /weather rain
                > wait 70
                /data get entity @s Health
                /weather clear
                > wait 70
                /data get entity @s Health
                """.formatted("fenvilia:special_power/electrokinesis"), "--op");
        Matcher health = Pattern.compile("Player has the following entity data: ([\\d.]+)f").matcher(output);
        // A first reading below 20 shows that the rain hurt.
        assertTrue(health.find() && Float.parseFloat(health.group(1)) < 20.0F, output);
        float rained = Float.parseFloat(health.group(1));
        // The second reading must be no lower than the first, so nothing was lost after the
        // weather cleared.
        assertTrue(health.find() && Float.parseFloat(health.group(1)) >= rained, output);
    }

    @Test
    void underWaterWithoutAirAPlayerDrownsAndInPowderSnowItFreezes() throws Exception {
        // (The rolled body is taken off first, so the drowning's damage lands whole.)
        String output = FenviliaStartTest.run(FenviliaStartTest.ROLLED_BODY_OFF + """
                /superpower add fenvilia:weakness/drowning
                /superpower add fenvilia:weakness/frost
                /setblock 0 64 0 minecraft:water
                /setblock 0 65 0 minecraft:water
                > wait 330
                /data get entity @s Health
                > inventory
                /setblock 0 65 0 minecraft:air
                /setblock 0 64 0 minecraft:powder_snow
                > wait 200
                /data get entity @s Health
                > inventory
                """, "--op");
        // Out of air, the drowning hurts 2 a second; frozen through, the freezing hurts 1 every 2 seconds.
        Matcher health = Pattern.compile("Player has the following entity data: ([\\d.]+)f").matcher(output);
        // After 330 ticks under two blocks of water, health must read exactly 18.0, compared as
        // printed text.
        assertTrue(health.find() && "18.0".equals(health.group(1)), output);
        // Health must then fall below 18 in the 200 ticks spent in powder snow.
        assertTrue(health.find() && Float.parseFloat(health.group(1)) < 18.0F, output);
        // The weaknesses know the damage by its type.
        assertTrue(output.contains("Power: fenvilia:effect/weakness/drowning"), output);
        // The genetic destabilizer effect must appear in the inventory listing.
        assertTrue(output.contains("Effect: fenvilia:genetic_destabilizer"), output);
    }
}
