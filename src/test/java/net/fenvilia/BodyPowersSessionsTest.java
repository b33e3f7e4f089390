/*
 * Checks the body, stamina, genetics and senses techniques end to end. Most tests feed a script of
 * slash commands and "> " lines to FenviliaStartTest.run, then match the returned output with
 * contains or with (?s) regexes that span line breaks. Three tests build a ServerPlayer through
 * TestGame and call abilities or packets directly. The key helper drives a Power Manipulation
 * technique by pressing or releasing its key-bound enabling handler and then ticking the player,
 * so the effect can be read right after. MANIPULATION is a shared opening script that two tests
 * extend with their own steps.
 */
package net.fenvilia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import launcher.game.Payloads;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.PowerTestGame;
import net.fenvilia.power.ability.StaminaAbility;
import net.fenvilia.power.genetics.UniquePowerData;
import net.fenvilia.power.hand.HandNetwork;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityReference;
import net.threetag.palladium.power.ability.enabling.KeyBindEnablingHandler;
import org.junit.jupiter.api.Test;

/** The body, stamina, genetics and senses techniques of the mod's powers, as a player reaches them. */
class BodyPowersSessionsTest {
    @Test
    void serumTraitsAdaptToJumpsAndFallsAndTheWoundsTheyLearnCloseFaster() throws Exception {
        // Two jumps and the fall from the teleport to y 74 give the traits something to learn
        // from. The 1100-tick wait lets the health trait grow before the second /adaptation and
        // inventory listing.
        String output = FenviliaStartTest.run(FenviliaStartTest.ROLLED_BODY_OFF + """
                /adaptation
                /superpower add fenvilia:generic/serum_traits
                > jump
                > wait 20
                > jump
                > wait 20
                /tp Player 0.5 74 0.5
                > wait 20
                > inventory
                > wait 1100
                /adaptation
                > inventory
                """, "--op");
        // The first /adaptation runs before any trait has been added, so it reports none.
        assertTrue(output.contains("No adaptations yet."), output);
        // The fall's 7 damage scores 7.00 out of 1000, shown as 0.700% resistance (7 / 1000 as a
        // percent), and the two jumps score 10.00.
        assertTrue(output.contains("damage/fall: 7.00 / 1000 (0.700% resistance)") && output.contains("trait/jump: 10.00 / 1000"), output);
        // Accepts any health-trait score from 100.00 to 199.99, and requires the
        // wounds-close-faster line for 1000 to appear after it.
        assertTrue(output.matches("(?s).*trait/health: 1\\d\\d\\.\\d\\d / 1000.*health at 1000: wounds close faster.*"), output);
        // The fall takes 7 of the player's 20 health (the rolled body taken off first); the learned wounds then close.
        assertTrue(output.matches("(?s).*Health: 13\\.0 / 20\\.0.*Health: 1[4-9]\\.0 / 20\\.0.*"), output);
    }

    @Test
    void theCyberneticArmTheAttributesAndTheRegeneratingBodyKeepThePlayerGoing() throws Exception {
        // (The rolled body is taken off first, so the arm's bonus is read against the player's own attack damage.)
        String output = FenviliaStartTest.run(FenviliaStartTest.ROLLED_BODY_OFF + """
                /setblock 2 64 2 minecraft:stone
                > mine 2 64 2
                /data get entity @n[type=item] Item
                /give Player fenvilia:cybernetic_station
                /give Player fenvilia:cybernetic_arm
                > key fenvilia:items/utility/cybernetic_station#deploy
                > release fenvilia:items/utility/cybernetic_station#deploy
                > wait 150
                > key fenvilia:cybernetics/cybernetic_station#open
                > release fenvilia:cybernetics/cybernetic_station#open
                > click 40
                > click 3
                > button 100
                > wait 230
                > button 102
                /setblock 2 64 2 minecraft:stone
                > mine 2 64 2
                /data get entity @n[type=item] Item
                /attribute Player minecraft:attack_damage get
                > key fenvilia:cybernetics/cybernetics#remote_hacker_on
                > wait 20
                > release fenvilia:cybernetics/cybernetics#remote_hacker_on
                /data get entity @s "neoforge:attachments"."fenvilia:cybernetics/load"
                /kill
                /data get entity @s Health
                /attribute Player minecraft:attack_damage get
                /superpower add fenvilia:attributes
                > buy fenvilia:attributes#enhanced_vision
                /superpower add fenvilia:genetic_defect/agility_penalty
                > wait 1
                /attribute Player minecraft:movement_speed get
                /superpower add fenvilia:generic/stamina
                /superpower add fenvilia:special_power/telepathy
                > buy fenvilia:special_power/telepathy#detection_dummy
                /telepathy detection
                /telepathy detection
                /telepathy detection
                /telepathy detection
                /telepathy detection
                /telepathy detection
                /telepathy detection
                > wait 1
                /data get entity @s "neoforge:attachments"."fenvilia:stamina"
                /superpower add fenvilia:special_power/cellular_regeneration
                > buy fenvilia:special_power/cellular_regeneration#cellular_regeneration4
                > buy fenvilia:special_power/cellular_regeneration#cellular_regeneration10
                /effect give Player minecraft:poison 30
                /kill
                > wait 1
                > inventory
                """, "--op");
        // Bare hands mine stone without a drop; the arm's harvest hands make it drop.
        assertTrue(output.matches("(?s).*No entity was found.*Stone has the following entity data: \\{id: \"minecraft:stone\", count: 1}.*"), output);
        // The arm hits harder until it is given up to survive the kill; its power and bonus go with it.
        assertTrue(output.contains("attack_damage for entity Player is 5.0") && output.contains("attack_damage for entity Player is 2.0"), output);
        // The load reading, any value from 10.0f to 29.9f, must be followed directly by the kill
        // message and then a health of 6.0f. That ties the surviving health to the kill coming
        // right after the load check.
        assertTrue(output.matches("(?s).*\\{value: [12]\\d\\.\\df}\\RKilled Player\\RPlayer has the following entity data: 6\\.0f.*"), output);
        // Movement speed after the agility penalty may print as 0.0999, as 0.1000, or as 0.1
        // ending the line.
        assertTrue(output.matches("(?s).*movement_speed for entity Player is 0\\.(0999|1000|1\\R).*"), output);
        // Out of stamina, the player is exhausted; a lethal blow leaves it at 1 health, the poison purged.
        assertTrue(output.matches("(?s).*Player has the following entity data: \\{value: -\\d+}.*"), output);
        // Health 1.0 is required against any maximum from 20 up to 29.x, so the check does not
        // depend on the exact maximum.
        assertTrue(output.matches("(?s).*Health: 1\\.0 / 2\\d\\.\\d+\\R.*"), output);
        // Enhanced vision shows as night vision level 3 with -1 ticks. The weakness and slowness
        // lines must be present, and the poison given before the kill must be gone.
        assertTrue(output.contains("Effect: minecraft:night_vision level 3, -1 ticks") && output.contains("Effect: minecraft:slowness level 4")
                && output.contains("Effect: minecraft:weakness level 3") && !output.contains("Effect: minecraft:poison"), output);
    }

    @Test
    void staminaProgressionRaisesAnUnsetMaximumFromFiftyAndAPathTwoMaximumOfEightHundred() {
        ServerPlayer player = TestGame.player(TestGame.server(), "Stamina", new ArrayList<>());
        PlayerAttachments.set(player, "fenvilia:mana_stamina/path", 1);
        // Path 1 with a stored maximum of 0, which the update treats as unset, and 50 stamina
        // used.
        PlayerAttachments.set(player, "fenvilia:stamina/max", 0);
        PlayerAttachments.set(player, "fenvilia:stamina/use", 50);
        StaminaAbility.update(player, false);
        // The unset maximum is read as 50, and this update lifts it by one to 51.
        assertEquals(51, (int) PlayerAttachments.get(player, "fenvilia:stamina/max"), "an unset maximum counts as 50");
        PlayerAttachments.set(player, "fenvilia:mana_stamina/path", 2);
        // Path 2 with a stored maximum of 800 and 2400 used also gains exactly one, to 801,
        // instead of restarting from 50.
        PlayerAttachments.set(player, "fenvilia:stamina/max", 800);
        PlayerAttachments.set(player, "fenvilia:stamina/use", 2400);
        StaminaAbility.update(player, false);
        assertEquals(801, (int) PlayerAttachments.get(player, "fenvilia:stamina/max"), "path 2 goes on at 800");
    }

    @Test
    void telepathyBiologicalAptitudeUmbrakinesisAndDismantlingActOnWhatThePlayerAimsAt() throws Exception {
        String output = FenviliaStartTest.run("""
                /superpower add fenvilia:special_power/telepathy
                > buy fenvilia:special_power/telepathy#memory_manipulation_dummy
                /summon fenvilia:human 2.5 64 0.5
                > look 2.5 65.5 0.5
                > key fenvilia:special_power/telepathy#pet_mark
                > release fenvilia:special_power/telepathy#pet_mark
                /telepathy manipulatePet Player
                /data get entity @s "neoforge:attachments"."fenvilia:telepathy/progression"
                /fenvilia family human
                /superpower add fenvilia:special_power/biological_aptitude @e[type=fenvilia:human,limit=1,sort=furthest]
                > wait 1
                /data get entity @e[type=fenvilia:human,limit=1,sort=furthest] "neoforge:attachments"."fenvilia:family/next_child"
                /kill @e[type=fenvilia:human]
                > wait 20
                /summon minecraft:zombie 2.5 64 0.5
                /superpower add fenvilia:special_power/umbrakinesis
                > key fenvilia:special_power/umbrakinesis#shadow_blind
                > release fenvilia:special_power/umbrakinesis#shadow_blind
                /effect clear @n[type=minecraft:zombie] minecraft:darkness
                /superpower add fenvilia:special_power/mechanical_intuitiveness
                > key fenvilia:special_power/mechanical_intuitiveness#dismantle
                > release fenvilia:special_power/mechanical_intuitiveness#dismantle
                > widgets
                """, "--op");
        assertTrue(output.matches("(?s).*Transferred 1 marked pet\\(s\\) to Player\\.\\RPlayer has the following entity data: \\{value: 10}.*"), output);
        assertTrue(output.contains("Your child was born.") && output.contains("Human has the following entity data: {next_child: 0L}"), output);
        assertTrue(output.contains("Removed effect minecraft:darkness from 1 target(s)"), output);
        assertTrue(output.contains("Screen: DismantleScreen \"Dismantle\"") && output.contains("text \"Put in an item to dismantle.\""), output);
    }

    /** Presses or lets go of a Power Manipulation technique's key, as the client reports it, and lets the game tick. */
    private static void key(ServerPlayer player, String technique, boolean pressed, int ticks) {
        // The technique's instance is looked up on the player at each call. The cast assumes a
        // key-bound enabling handler and throws ClassCastException for any other kind.
        AbilityInstance<?> ability = AbilityReference.parse("fenvilia:special_power/power_manipulation#" + technique).getInstance(player);
        KeyBindEnablingHandler handler = (KeyBindEnablingHandler) ability.getAbility().getStateManager().getEnablingHandler();
        if (pressed) handler.onKeyPressed(player, ability);
        else handler.onKeyReleased(player, ability);
        // Ticking after the key change lets the ability act on the new key state before the caller
        // reads any attachment.
        PowerTestGame.tick(player, ticks);
    }

    @Test
    void aDismantledBowGivesBackTheSticksAndStringOfItsRecipe() throws Exception {
        String output = FenviliaStartTest.run("""
                /superpower add fenvilia:special_power/mechanical_intuitiveness
                /give Player minecraft:bow
                > key fenvilia:special_power/mechanical_intuitiveness#dismantle
                > shift 37
                > wait 2
                > press Dismantle
                > close
                > inventory
                """, "--op");
        // The bow's recipe of three sticks and three string comes back into the first two
        // inventory slots, in that order.
        assertTrue(output.matches("(?s).*  0: minecraft:stick x3\\R  1: minecraft:string x3\\R.*"), output);
    }

    @Test
    void powerManipulationBestowsAPowerOnAMobAndAbsorbsItBackOnceCharged() {
        ServerPlayer player = TestGame.player(TestGame.server(), "Absorber", new ArrayList<>());
        // The player holds special power 8 in its first slot and has a maximum stamina of 100,
        // which the theft below lowers.
        PlayerAttachments.set(player, "fenvilia:px/special_power", 8);
        PlayerAttachments.set(player, "fenvilia:stamina/max", 100);
        UniquePowerData.assign(player, 2);
        player.setPos(0.5, 64, 0.5);
        Zombie zombie = new Zombie(EntityType.ZOMBIE, player.level());
        // The zombie stands 2 blocks from the player along z, at the same height.
        zombie.setPos(0.5, 64, 2.5);
        player.level().addFreshEntity(zombie);
        // Pressing and then releasing bestow, one tick each, moves value 8 onto the zombie and
        // leaves 0 with the player.
        key(player, "bestow", true, 1);
        key(player, "bestow", false, 1);
        assertEquals(8, (int) PlayerAttachments.get(zombie, "fenvilia:px/special_power"));
        assertEquals(0, (int) PlayerAttachments.get(player, "fenvilia:px/special_power"));
        // Absorb is held for 90 ticks, but a transfer pressed then is still refused. Releasing for
        // 10 ticks and pressing again completes the transfer.
        key(player, "absorb", true, 90);
        key(player, "absorb_transfer", true, 1);
        assertEquals(8, (int) PlayerAttachments.get(zombie, "fenvilia:px/special_power"), "the absorption is not full yet");
        key(player, "absorb_transfer", false, 10);
        key(player, "absorb_transfer", true, 1);
        assertEquals(0, (int) PlayerAttachments.get(zombie, "fenvilia:px/special_power"));
        assertEquals(8, (int) PlayerAttachments.get(player, "fenvilia:px/special_power"));
        // 100 minus the 20 a theft costs leaves 80.
        assertEquals(80, (int) PlayerAttachments.get(player, "fenvilia:stamina/max"), "a theft costs 20 maximum stamina");
    }

    /**
     * Power Manipulation held in slot 3 and a DNA power in slot 2, storage slot 2 bought and both
     * selectors on 2, looking at a zombie. The stockpile chain goes to a zombie far off first, so
     * no roll leaves One For All with the player; stasis holds both zombies where they are, as
     * a power that keeps them off could itself be the one rolled and given away.
     */
    private static final String MANIPULATION = """
            /summon minecraft:zombie 0.5 64 -30.5
            /effect give @n[type=zombie] fenvilia:stasis 1000
            /stockpile admin assign @n[type=zombie] 1
            /powerManipulation admin assign Player 3
            /give Player fenvilia:dna_special_power
            /effect give @s fenvilia:genetic_destabilizer 60
            > use
            /effect clear @s fenvilia:genetic_destabilizer
            > buy %1$sstore_slot2
            /summon minecraft:zombie 0.5 64 2.5
            /effect give @n[type=zombie] fenvilia:stasis 1000
            > look 0.5 65 2.5
            > key %1$starget_slots
            > release %1$starget_slots
            > key %1$sstorage_slots
            > release %1$sstorage_slots
            """.formatted("fenvilia:special_power/power_manipulation#");

    @Test
    void aFullTakeMovesTheZombiesSlotTwoPowerIntoStorageForTenMaximumStaminaAndAnEarlyPressIsRefused() throws Exception {
        // take is pressed and never released. stake_finish is tried after 50 ticks, which is the
        // early press, and again 70 ticks later.
        String output = FenviliaStartTest.run(MANIPULATION + """
                > key %1$sbestow
                > release %1$sbestow
                > wait 2
                /data get entity @n[type=zombie] "neoforge:attachments"."fenvilia:px/special_power2"
                > key %1$stake
                > wait 50
                > key %1$stake_finish
                > release %1$stake_finish
                > wait 70
                > key %1$stake_finish
                /data get entity @n[type=zombie] "neoforge:attachments"."fenvilia:px/special_power2"
                /data get entity @s "neoforge:attachments"."fenvilia:px/special_power2"
                /data get entity @s "neoforge:attachments"."fenvilia:stamina/max"
                """.formatted("fenvilia:special_power/power_manipulation#"), "--op");
        // Group 1 captures the zombie's slot-2 value after bestow, and the refusal message must
        // follow it. The back-reference \1 then requires the same value in the player's slot 2,
        // with the zombie's slot 2 at 0 and the player's maximum stamina at 90.
        assertTrue(output.matches("(?s).*Zombie has the following entity data: \\{value: ([1-9]\\d*)}\\R.*Complete the selected target's charge first\\."
                + ".*Zombie has the following entity data: \\{value: 0}\\RPlayer has the following entity data: \\{value: \\1}\\RPlayer has the following entity data: \\{value: 90}.*"), output);
    }

    @Test
    void aFullGiveMovesTheStoredPowerIntoTheZombiesEmptySlotThree() throws Exception {
        // A second target_slots press comes before give, and the stored power is then looked for
        // in the zombie's slot 3.
        String output = FenviliaStartTest.run(MANIPULATION + """
                > key %1$starget_slots
                > release %1$starget_slots
                /data get entity @s "neoforge:attachments"."fenvilia:px/special_power2"
                > key %1$sgive
                > wait 120
                > key %1$sgive_finish
                /data get entity @s "neoforge:attachments"."fenvilia:px/special_power2"
                /data get entity @n[type=zombie] "neoforge:attachments"."fenvilia:px/special_power3"
                """.formatted("fenvilia:special_power/power_manipulation#"), "--op");
        // Group 1 is the player's stored slot-2 value before giving. Afterwards the player's slot
        // 2 must read 0 and the zombie's slot 3 must hold the same value.
        assertTrue(output.matches("(?s).*Player has the following entity data: \\{value: ([1-9]\\d*)}\\R.*"
                + "Player has the following entity data: \\{value: 0}\\RZombie has the following entity data: \\{value: \\1}.*"), output);
    }

    @Test
    void theClientsExtraArmsTakeTheMouseOnlyWhileItsCopyOfThePowerIsOn() throws Exception {
        String power = "fenvilia:special_power/biokinesis";
        // The script attacks once before extra_arms is keyed and once after it. It then uses the
        // spawn egg on the block at 2, 63, 2 and reads the position of the farthest zombie.
        String output = FenviliaStartTest.run("/superpower add " + power + "\n> buy " + power + "#shapeshift_dummy\n"
                + "/give Player minecraft:bow 7\n/give Player minecraft:zombie_spawn_egg\n/summon minecraft:zombie 0.5 64 2.5\n"
                + "> look 0.5 65 2.5\n> attack\n/data get entity @n[type=zombie] Health\n> key " + power + "#extra_arms\n> release "
                + power + "#extra_arms\n> attack\n/data get entity @n[type=zombie] Health\n> use 2 63 2\n/data get entity @n[type=zombie,sort=furthest] Pos\n", "--op");
        // The first health read must be the full 20.0. The second, after the arms are on, must
        // fall between 10.0 and 19.x.
        assertTrue(output.matches("(?s).*entity data: 20\\.0f\\R.*entity data: 1\\d\\.\\d+f\\R.*"), output);
        // The egg's zombie stood at 2.5, 64, 2.5 and has taken its first step toward the player.
        assertTrue(output.matches("(?s).*Zombie has the following entity data: \\[2\\.\\d+d, 64\\.0d, 2\\.\\d+d].*"), "the hand of hotbar slot 7 used its egg: " + output);
    }

    @Test
    void aGunInAnExtraHandAimsWhileUseIsHeldAndFiresOnAttack() throws Exception {
        String power = "fenvilia:special_power/biokinesis";
        String output = FenviliaStartTest.run("""
                /superpower add %1$s
                > buy %1$s#shapeshift_dummy
                /give Player minecraft:bow 7
                /give Player fenvilia:m4_carbine
                /give Player fenvilia:bullet 64
                /summon minecraft:zombie 0.5 64 4.5
                > look 0.5 65 4.5
                > key %1$s#extra_arms
                > release %1$s#extra_arms
                > hold 0
                > sneak on
                > scroll down
                > wait 60
                > sneak off
                > use
                > wait 10
                > attack
                > wait 10
                > release
                /data get entity @n[type=zombie] Health
                """.formatted(power), "--op");
        // Shift and scroll reload the M4 of the hand of hotbar slot 7; held use aims it, and the attack fires one round.
        assertTrue(output.contains("Subtitle: fenvilia:m4_carbine_reload"), output);
        // The fire subtitle followed directly by the health read ties the drop from 20.0 to 14.0,
        // that is 6 damage, to the one round fired by the attack.
        assertTrue(output.contains("Subtitle: fenvilia:m4_carbine\nZombie has the following entity data: 14.0f"), output);
    }

    @Test
    void theSoundWeaknessRingsOnTheClientAfterASonicHit() throws Exception {
        // A 1-point hit of the sonic damage type is followed by 2 ticks before the weakness
        // sound's subtitle is looked for.
        String output = FenviliaStartTest.run("/superpower add fenvilia:weakness/sonic_waves\n/damage Player 1 fenvilia:sonic\n> wait 2\n", "--op");
        assertTrue(output.contains("Subtitle: fenvilia:effect/weakness/sound"), output);
    }

    @Test
    void extraHandsStrikeWithTheMouseTheClientSendsThroughItsPayload() {
        ServerPlayer player = TestGame.player(TestGame.server(), "Hands", new ArrayList<>());
        // The two extra hands, bound to hotbar slots 7 and 8, are granted directly as JSON without
        // buying anything, and one tick runs before the zombie is placed.
        PowerTestGame.grant(player, "arms", "{\"type\":\"fenvilia:extra_hands\",\"hands\":["
                + "{\"id\":\"left\",\"left\":true,\"bone\":\"extra_arm_left\",\"hotbar_slot\":7},"
                + "{\"id\":\"right\",\"left\":false,\"bone\":\"extra_arm_right\",\"hotbar_slot\":8}]}");
        PowerTestGame.tick(player, 1);
        player.setPos(0.5, 64, 0.5);
        Zombie zombie = new Zombie(EntityType.ZOMBIE, player.level());
        zombie.setPos(0.5, 64, 2.5);
        player.level().addFreshEntity(zombie);
        Payloads.connect(player.connection, true);
        try {
            // The mouse payload is only queued until Payloads.deliver runs, which the health check
            // between the two calls confirms.
            ClientPacketDistributor.sendToServer(new HandNetwork.Mouse(0));
            assertEquals(20F, zombie.getHealth(), "the click reaches the server between ticks");
            Payloads.deliver();
        } finally {
            // Disconnecting in finally keeps the payload route from staying attached to this
            // player after the test.
            Payloads.connect(null, false);
        }
        // The strike lands only after delivery, so any health below 20 shows the hand acted on the
        // payload.
        assertTrue(zombie.getHealth() < 20F, "a hand struck the zombie in front");
    }
}
