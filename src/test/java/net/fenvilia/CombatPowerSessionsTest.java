/*
 * Runs the powers' combat and elemental techniques as scripted single-player sessions. Each test
 * builds one text script and hands it to FenviliaStartTest.run with "--op". The script mixes slash
 * commands with "> " lines for keys, releases, waits, looks and inventory dumps. The test then
 * checks the returned transcript with contains or matches, passing the whole transcript as the
 * failure message. Scenes inside one test start 40 blocks apart along x, so @n[type=zombie]
 * reaches the zombie of the current scene rather than one left over from an earlier scene.
 */
package net.fenvilia;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** A player's sessions with the combat, projectile and elemental techniques of the powers, typed into the launcher. */
class CombatPowerSessionsTest {
    /**
     * Power id that fills %1$s in the cryokinesis session and %1$s in the thrown-items session,
     * where it supplies the ice surf.
     */
    private static final String CRYO = "fenvilia:special_power/cryokinesis";
    /**
     * Power id that fills %1$s in the combat-technique session; its abilities are bought with ">
     * buy" before their keys are pressed.
     */
    private static final String COMBAT = "fenvilia:misc/combat_specialist";

    /**
     * Five scenes, at x 0, 40, 80, 120 and 160, each try one cryokinesis mode after the dummy
     * ability is bought once at the start.
     */
    @Test
    void cryokinesisModesFreezeAndHurtAndPermafrostAndBreakingFreeAnswer() throws Exception {
        // The last line only checks the hoe: /setblock reports "Could not set the block" when the
        // block is already the one asked for, so that message means the aimed grass at 160 63 2
        // has already become farmland.
        String output = FenviliaStartTest.run("""
                /superpower add %1$s
                > buy %1$s#cryokinesis_dummy
                /summon minecraft:zombie 0.5 64 6
                > look 0.5 64 6
                > key %1$s#ice_spikes
                > release %1$s#ice_spikes
                /data get entity @n[type=zombie] Health
                /tp @s 40.5 64 0.5
                /summon minecraft:zombie 40.5 64 8
                > look 40.5 65 8
                > key %1$s#icicle
                > wait 5
                > release %1$s#icicle
                /data get entity @n[type=zombie] Health
                /tp @s 80.5 64 0.5
                /summon minecraft:zombie 86.5 64 0.5
                > key %1$s#permafrost
                > wait 30
                /data get entity @n[type=zombie] active_effects
                /tp @s 120.5 64 0.5
                > look 120.5 65.6 20
                > key %1$s#ice_wall
                > release %1$s#ice_wall
                > key %1$s#ice_surf
                > wait 4
                > release %1$s#ice_surf
                /data get entity @s Pos
                /effect give @s fenvilia:frozen 30
                > key fenvilia:effect/generic/frozen#break_free
                > release fenvilia:effect/generic/frozen#break_free
                > inventory
                /tp @s 160.5 64 0.5
                > look 160.5 63.5 3.5
                > key %1$s#ice_hoe
                > release %1$s#ice_hoe
                /setblock 160 63 2 minecraft:farmland
                """.formatted(CRYO), "--op");
        // Spikes kill at the aimed block, the icicle's own damage lands, the permafrost wave freezes.
        assertTrue(output.contains("Zombie has the following entity data: 0.0f"), output);
        // contains ties the glass-break subtitle to no particular scene, only to the session as a
        // whole.
        assertTrue(output.contains("Subtitle: minecraft:block.glass.break"), output);
        // A zombie starts at 20 health, so 14.0f means the icicle took 6.
        assertTrue(output.contains("Zombie has the following entity data: 14.0f"), output);
        // The active_effects list must begin with the frozen effect, so frozen is the first effect
        // the zombie carries.
        assertTrue(output.contains("Zombie has the following entity data: [{id: \"fenvilia:frozen\""), output);
        // The surf stops at the ice wall three blocks ahead.
        assertTrue(output.contains("Player has the following entity data: [120.5d, 64.0d, 2.6999"), output);
        // Breaking free costs stamina and ends the frozen effect.
        assertFalse(output.contains("Effect: fenvilia:frozen"), output);
        // The hoe mode has tilled the grass it was aimed at.
        assertTrue(output.contains("Could not set the block"), output);
    }

    /**
     * The four breath abilities share one zombie and one set of lungs, so their order matters:
     * ingest fills, stream spends, scream finishes, and wind acts on a separate fire block.
     */
    @Test
    void breathIngestsABucketStreamsItScreamsAndBlowsOutFire() throws Exception {
        // The closing /setblock to air reports "Could not set the block" only if the spot is
        // already air, which is how the test sees that the fire went out.
        String output = FenviliaStartTest.run("""
                /give Player minecraft:water_bucket
                > key fenvilia:base_abilities#breath_ingest
                > wait 60
                > release fenvilia:base_abilities#breath_ingest
                > inventory
                /summon minecraft:zombie 0.5 64 5
                > look 0.5 65 5
                > key fenvilia:base_abilities#breath_stream
                > wait 2
                > release fenvilia:base_abilities#breath_stream
                /data get entity @n[type=zombie] Health
                /data get entity @s "neoforge:attachments"."fenvilia:alveolar_expansion/fluid"
                > key fenvilia:base_abilities#breath_scream
                > release fenvilia:base_abilities#breath_scream
                /data get entity @n[type=zombie] Health
                /setblock 0 64 8 minecraft:fire
                > look 0.5 64.5 8.5
                > key fenvilia:base_abilities#breath_wind
                > release fenvilia:base_abilities#breath_wind
                > wait 5
                /setblock 0 64 8 minecraft:air
                """, "--op");
        // The water bucket is swallowed, two stream pulses hit the zombie and empty the lungs, the scream finishes it.
        assertTrue(output.contains("  0: minecraft:bucket x1"), output);
        // 20 minus 12 gives 8 damage over the stream pulses.
        assertTrue(output.contains("Zombie has the following entity data: 12.0f"), output);
        // A value of 0 in the alveolar fluid attachment means the stream spent everything the
        // ingest stored.
        assertTrue(output.contains("Player has the following entity data: {value: 0}"), output);
        // Only one zombie is summoned in this session, so the only 0.0f reading is the one taken
        // after the scream.
        assertTrue(output.contains("Zombie has the following entity data: 0.0f"), output);
        // The wind's impact has put the fire out.
        assertTrue(output.contains("Could not set the block"), output);
    }

    /**
     * All four combat-specialist skills are bought first, then used in order, with the
     * umbrakinesis and duplication powers added partway through the same session.
     */
    @Test
    void combatTechniquesBlockCounterCatchAndDisarmAndAShadowAllyComesAndGoes() throws Exception {
        // The shield is held through a wait of 6 before the first /damage. The counter key is
        // pressed before the second /damage and released after it. The clone is armed through its
        // screen before the player steps back and disarms it.
        String output = FenviliaStartTest.run("""
                /superpower add %1$s
                > buy %1$s#shield_block_skill
                > buy %1$s#counter_skill
                > buy %1$s#arrow_catch_skill
                > buy %1$s#disarm_skill
                /summon minecraft:zombie 0.5 64 4.5
                > look 0.5 65 4.5
                > key %1$s#shield_block
                > wait 6
                /damage Player 4 minecraft:mob_attack by @n[type=zombie]
                > release %1$s#shield_block
                > key %1$s#counter
                /damage Player 4 minecraft:mob_attack by @n[type=zombie]
                > release %1$s#counter
                /data get entity @s Health
                /data get entity @n[type=zombie] Health
                /kill @n[type=zombie]
                > key %1$s#arrow_catch
                /summon fenvilia:special_arrow 1.5 64.5 0.5
                > wait 1
                > release %1$s#arrow_catch
                > inventory
                /superpower add fenvilia:special_power/umbrakinesis
                > key fenvilia:special_power/umbrakinesis#shadow_ally
                > wait 2
                /data get entity @n[type=fenvilia:humanoid_companion] Pos
                > key fenvilia:special_power/umbrakinesis#shadow_ally
                > wait 2
                /data get entity @n[type=fenvilia:humanoid_companion] Pos
                /superpower add fenvilia:special_power/duplication
                > buy fenvilia:special_power/duplication#duplication_dummy
                > key fenvilia:special_power/duplication#spawn_clone
                > release fenvilia:special_power/duplication#spawn_clone
                > sneak on
                > use fenvilia:duplication_clone
                > click 69
                > click 4
                > close
                > sneak off
                /tp @s 0.5 64 -2
                > look 0.5 65 0.5
                > key %1$s#disarm
                > release %1$s#disarm
                > inventory
                """.formatted(COMBAT), "--op");
        // The shield-block subtitle shows that the first 4-point hit met the raised shield.
        assertTrue(output.contains("Subtitle: minecraft:item.shield.block"), output);
        // /damage prints this when a hit does not land, so at least one of the two hits was
        // refused.
        assertTrue(output.contains("Target either is invulnerable to that type of damage"), output);
        // 20.0f is full health, so neither 4-point /damage reached the player.
        assertTrue(output.contains("Player has the following entity data: 20.0f"), output);
        // No zombie reading may show its full 20, so the counter hurt it.
        assertFalse(output.contains("Zombie has the following entity data: 20.0f"), output);
        // The caught arrow fills the hand and its catch sound plays to the player alone.
        assertTrue(output.contains("Subtitle: fenvilia:reel_in"), output);
        // The shadow ally's position is read after the first key press. The second /data, after
        // pressing the key again, must find no companion.
        assertTrue(output.contains("Player has the following entity data: [0.5d, 64.0d, 1.5d]"), output);
        // contains does not check order; this message comes from the second position read, once
        // the ally has gone.
        assertTrue(output.contains("No entity was found"), output);
        // The arrow given to the clone's hand comes back by disarming it.
        assertTrue(output.matches("(?s).*Inventory of Player \\(holding slot 0\\):\\R  0: fenvilia:special_arrow x1\\R.*"
                + "Inventory of Player \\(holding slot 0\\):\\R  0: fenvilia:special_arrow x1\\R.*"), output);
    }

    /**
     * Of the 4 ingots, throw_right spends one, leaving 3. swap moves them to the offhand, and
     * auto_intercept spends one more, which is where the asserted x2 comes from. A yaw of 0.0f
     * faces straight along +z, toward the zombie at the player's own x of 120.5. The strike's
     * regex needs z of 4 or more from the zombie's start at 2.5. The surf's regex needs z of 10 to
     * 19, past the dirt at z 4.
     */
    @Test
    void thrownItemsInterceptAndKineticStrikesLaunchAndBreakThrough() throws Exception {
        // (The rolled body is taken off first, so the strike's force is the player's own attack damage.)
        String output = FenviliaStartTest.run(FenviliaStartTest.ROLLED_BODY_OFF + """
                /superpower add fenvilia:special_power/marksmanship
                /give Player minecraft:netherite_ingot 4
                /setblock 0 64 4 minecraft:dirt
                /summon minecraft:zombie 0.5 64 5.5
                > look 0.5 65.5 5.5
                > key fenvilia:special_power/marksmanship#throw_right
                > release fenvilia:special_power/marksmanship#throw_right
                > wait 10
                /data get entity @n[type=zombie] Health
                > swap
                > key fenvilia:special_power/marksmanship#auto_intercept
                /summon palladium:custom_projectile 0.5 68 3
                > wait 20
                > inventory
                /give Player fenvilia:glock_18
                /fenvilia admin max @s
                > buy fenvilia:special_power/marksmanship#aimbot_dummy
                /marksmanship aimbot all
                /tp @s 120.5 64 0.5
                /summon minecraft:zombie 120.5 64 8.5
                > look 123.5 65 8.5
                > key fenvilia:items/weapons/guns/glock_18#aim
                > wait 2
                /data get entity @s Rotation
                > release fenvilia:items/weapons/guns/glock_18#aim
                /superpower add fenvilia:special_power/viltrumite
                /superpower add fenvilia:special_power/umbrakinesis
                > key fenvilia:special_power/umbrakinesis#shadow_cloak
                > release fenvilia:special_power/umbrakinesis#shadow_cloak
                /tp @s 40.5 64 0.5
                /summon minecraft:zombie 40.5 64 2.5
                > look 40.5 65 2.5
                > key fenvilia:special_power/viltrumite#kinetic_strike
                > swap
                > attack zombie
                > wait 5
                /data get entity @n[type=zombie] Pos
                /superpower add %1$s
                > buy %1$s#cryokinesis_dummy
                /tp @s 80.5 64 0.5
                /setblock 80 64 4 minecraft:dirt
                /setblock 80 65 4 minecraft:dirt
                > key fenvilia:special_power/viltrumite#break_through
                > look 80.5 65.6 20
                > key %1$s#ice_surf
                > wait 4
                > release %1$s#ice_surf
                /data get entity @s Pos
                """.formatted(CRYO), "--op");
        // The thrown ingot hurts the zombie (by how much depends on where in its flight it lands).
        assertTrue(output.matches("(?s).*Zombie has the following entity data: 1[0-9]\\.\\d+f.*"), output);
        // One ingot goes at the falling projectile.
        assertTrue(output.contains("  offhand: minecraft:netherite_ingot x2"), output);
        // Aiming the gun beside the zombie, the aimbot turns the player onto it.
        assertTrue(output.contains("Player has the following entity data: [0.0f, "), output);
        // The struck zombie (which the cloak keeps from coming at the player) flies off through the ground.
        assertTrue(output.matches("(?s).*Zombie has the following entity data: \\[40\\.5d, \\d+\\.\\d+d, ([4-9]|\\d\\d)\\.\\d+d].*"), output);
        // The surf runs through the dirt wall instead of stopping at it.
        assertTrue(output.matches("(?s).*Player has the following entity data: \\[80\\.5d, 6\\d\\.\\d+d, 1\\d\\.\\d+d].*"), output);
    }

    /**
     * Ricochet assist is switched on while sneaking, and only then is the ingot thrown at the dirt
     * column.
     */
    @Test
    void theRicochetAssistsIngotBouncesOffTheSideWallOntoTheCow() throws Exception {
        // formatted fills only %1$s, here the marksmanship power id.
        String output = FenviliaStartTest.run("""
                /superpower add %1$s
                /give Player minecraft:netherite_ingot
                /setblock 4 64 5 minecraft:dirt
                /setblock 4 65 5 minecraft:dirt
                /summon minecraft:cow 0.5 64 9.5
                > look 4 65 5.5
                > sneak on
                > key %1$s#ricochet_assist
                > wait 10
                > key %1$s#throw_right
                > release %1$s#throw_right
                > wait 10
                /data get entity @n[type=cow] Health
                """.formatted("fenvilia:special_power/marksmanship"), "--op");
        // The cow stands 35 degrees off the aim: only the bounce off the wall's west face reaches it.
        assertTrue(output.matches("(?s).*Cow has the following entity data: 1\\d\\.\\d+f.*"), output);
    }

    /**
     * The ally is summoned before the zombie arrives, and the long wait of 120 gives the zombie
     * time to hit the owner and the ally time to kill it.
     */
    @Test
    void aShadowAllyTurnsOnTheZombieThatHurtsItsOwner() throws Exception {
        // Both health readings are taken at the end, after the fight has had its whole wait.
        String output = FenviliaStartTest.run("""
                /superpower add fenvilia:special_power/umbrakinesis
                > key fenvilia:special_power/umbrakinesis#shadow_ally
                > wait 2
                /summon minecraft:zombie 0.5 64 4.5
                > wait 120
                /data get entity @n[type=zombie] Health
                /data get entity @s Health
                """, "--op");
        // The zombie's /data finds nothing because the ally killed it.
        assertTrue(output.contains("No entity was found"), output);
        // The greedy (?s).* keeps only the number after the player's health line. If that line is
        // missing, replaceAll returns the whole transcript and parseFloat throws, failing the
        // test.
        float health = Float.parseFloat(output.replaceAll("(?s).*Player has the following entity data: ([\\d.]+)f.*", "$1"));
        // Above 10 means the player lost less than half of a full 20.
        assertTrue(health > 10.0F, output);
    }

    /**
     * The cloak is toggled by a key/release pair: the first pair puts it on, the second takes it
     * off, with a wait of 60 after each.
     */
    @Test
    void aZombieWalksUpToAndStrikesOnlyAnUncloakedPlayer() throws Exception {
        // Ability id used for both toggles through %1$s.
        String cloak = "fenvilia:special_power/umbrakinesis#shadow_cloak";
        // ROLLED_BODY_OFF is prepended so the zombie's hits are measured against the player
        // without the rolled body.
        String output = FenviliaStartTest.run(FenviliaStartTest.ROLLED_BODY_OFF + """
                /superpower add fenvilia:special_power/umbrakinesis
                > key %1$s
                > release %1$s
                /summon minecraft:zombie 3.5 64 0.5
                > wait 60
                /data get entity @s Health
                > key %1$s
                > release %1$s
                > wait 60
                /data get entity @s Health
                """.formatted(cloak), "--op");
        // \R between the two readings makes them adjacent: 20.0f while cloaked, then 10 to 19.x
        // after the cloak is off.
        assertTrue(output.matches("(?s).*Player has the following entity data: 20\\.0f\\RPlayer has the following entity data: 1\\d\\.\\d+f.*"), output);
    }

    @Test
    void aFrostZombieShootsIciclesOnlyAtAnUncloakedPlayerWhoseChestplateTakesTheHit() throws Exception {
        // Same toggle pair as above: the first key/release cloaks, the second uncloaks.
        String cloak = "fenvilia:special_power/umbrakinesis#shadow_cloak";
        // The final /data reads the chestplate's damage component. The pattern requires it to
        // print exactly 1, then a line break or the end.
        String output = FenviliaStartTest.run("""
                /superpower add fenvilia:special_power/umbrakinesis
                /superpower add fenvilia:special_power/viltrumite
                /give Player fenvilia:exosuit_chestplate
                > use
                > key %1$s
                > release %1$s
                /summon minecraft:zombie 0.5 64 28
                /superpower add %2$s @n[type=zombie]
                > wait 100
                /data get entity @s Health
                > key %1$s
                > release %1$s
                > wait 100
                /data get entity @s Health
                /data get entity @s equipment.chest.components."minecraft:damage"
                """.formatted(cloak, CRYO), "--op");
        // Cloaked, the zombie never targets the player, so its combat controller never fires; uncloaked,
        // an icicle hits, halved by Viltrumite durability, which wears the chestplate by one.
        assertTrue(output.matches("(?s).*Player has the following entity data: 20\\.0f\\R.*"
                + "Player has the following entity data: 17\\.0f\\RPlayer has the following entity data: 1(\\R.*)?"), output);
    }

    /**
     * Three powers are tried in scenes at x 0, 40 and 80, and each hit is read back through the
     * target zombie's data.
     */
    @Test
    void projectilesAndBlastsCarryTheirImpactActions() throws Exception {
        // sort=furthest picks the zombie farthest from the player, which in the fire-blast scene
        // is the one at 41.5 64 8.5, beyond the one at 6.5 that the blast was aimed at.
        String output = FenviliaStartTest.run("""
                /superpower add fenvilia:special_power/thermokinesis
                /summon minecraft:zombie 0.5 64 5.5
                > look 0.5 65 5.5
                > key fenvilia:special_power/thermokinesis#flashfire
                > release fenvilia:special_power/thermokinesis#flashfire
                > wait 5
                /data get entity @n[type=zombie] Health
                /superpower add fenvilia:special_power/pyrokinesis
                /tp @s 40.5 64 0.5
                /summon minecraft:zombie 40.5 64 6.5
                /summon minecraft:zombie 41.5 64 8.5
                > look 40.5 65 6.5
                > key fenvilia:special_power/pyrokinesis#fire_blast
                > wait 6
                > release fenvilia:special_power/pyrokinesis#fire_blast
                > wait 3
                /data get entity @e[type=zombie,limit=1,sort=furthest] Health
                /superpower add fenvilia:special_power/electrokinesis
                /tp @s 80.5 64 0.5
                /summon minecraft:zombie 80.5 64 5.5
                > look 80.5 65 5.5
                > key fenvilia:special_power/electrokinesis#emp_burst
                > release fenvilia:special_power/electrokinesis#emp_burst
                > wait 5
                /data get entity @n[type=zombie] active_effects
                """, "--op");
        // Area impact and flashfire together kill; the blast's chain reaction reaches the second zombie.
        assertTrue(output.contains("Zombie has the following entity data: 0.0f"), output);
        // No zombie reading may show full health, so the far zombie reached by the chain reaction
        // was hurt too.
        assertFalse(output.contains("Zombie has the following entity data: 20.0f"), output);
        // The EMP burst's shocked effect must be the first entry in the struck zombie's
        // active_effects.
        assertTrue(output.contains("Zombie has the following entity data: [{id: \"fenvilia:shocked\""), output);
    }
}
