/*
 * Uses two ways of driving the game. The first test builds a server, player and command tree
 * through TestGame and PowerTestGame, unlocks and toggles abilities through their handlers, and
 * inspects AppearanceIdentityAbility directly. The other tests run scripted sessions through
 * FenviliaStartTest.run and read positions, attachments and effects from the printed output. The
 * press helper ticks after each key release so a toggle has taken effect before the next check.
 * The grip and curse tests compare two runs, or two reads in time, to tell a held target from one
 * left in place.
 */
package net.fenvilia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.mojang.brigadier.CommandDispatcher;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.GeneticPowers;
import net.fenvilia.power.PowerTestGame;
import net.fenvilia.power.ability.utility.AppearanceIdentityAbility;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityReference;
import net.threetag.palladium.power.ability.enabling.KeyBindEnablingHandler;
import net.threetag.palladium.power.ability.unlocking.BuyableUnlockingHandler;
import org.junit.jupiter.api.Test;

/** Shapeshift's slots holding a mob or a player's name, biokinesis's shapeshift requests, and telekinesis's grip and Vecna curse. */
class ShapeshiftAndGripSessionsTest {
    /**
     * Ability keys are this prefix plus an ability name, as in SHAPESHIFT + "slot1".
     */
    private static final String SHAPESHIFT = "fenvilia:special_power/shapeshift#";

    @Test
    void aShapeshiftSlotImpersonatesAPlayersNameButNotAMobsForm() {
        PowerTestGame.data();
        List<String> inbox = new ArrayList<>();
        ServerPlayer player = TestGame.player(TestGame.server(), "Shifter", inbox);
        CommandDispatcher<CommandSourceStack> commands = TestGame.commands();
        // The source has no permissions. Its output goes through sendSystemMessage to the player,
        // whose client callback appends each message to inbox.
        CommandSourceStack source = TestGame.source(player, PermissionSet.NO_PERMISSIONS);
        // Shapeshift (17) in the player's first slot, made superhuman as the mod's own path does.
        PlayerAttachments.set(player, "fenvilia:px/special_power", 17);
        GeneticPowers.give(player);
        // One tick lets the given powers take hold before their abilities are looked up.
        PowerTestGame.tick(player, 1);
        // Each dummy is bought through its BuyableUnlockingHandler, and any unlock returning false
        // fails the test. The tick after the loop lets the unlocks apply.
        for (String dummy : List.of("shapeshift_dummy", "shapeshift_slot1_dummy", "shapeshift_slot2_dummy")) {
            AbilityInstance<?> ability = AbilityReference.parse(SHAPESHIFT + dummy).getInstance(player);
            assertTrue(((BuyableUnlockingHandler) ability.getAbility().getStateManager().getUnlockingHandler()).unlock(player, ability));
        }
        PowerTestGame.tick(player, 1);
        // Slot 1 gets a mob form and slot 2 a player's name. Only the last inbox line, the reply
        // to slot 2, is checked.
        TestGame.run(commands, "shapeshift 1 minecraft:cow", source);
        TestGame.run(commands, "shapeshift 2 Notch", source);
        assertEquals("Shapeshift slot 2: Notch", inbox.getLast(), String.join("\n", inbox));
        // With slot 1 enabled, identity must stay null: a mob form gives no player identity.
        press(player, "slot1");
        assertTrue(AbilityReference.parse(SHAPESHIFT + "slot1").getInstance(player).isEnabled());
        assertNull(AppearanceIdentityAbility.identity(player), "a cow's form is no player to pass for");
        // Slot 1 is pressed again to toggle it off before slot 2 goes on, so the identity read
        // next comes from slot 2 alone.
        press(player, "slot1");
        press(player, "slot2");
        AppearanceIdentityAbility.Identity identity = AppearanceIdentityAbility.identity(player);
        assertNotNull(identity);
        assertEquals("Notch", identity.name());
    }

    /**
     * Runs the same script twice, once plain and once with a netherite ingot swapped into the
     * offhand. It then compares where the cow stands after five ticks of grip.
     */
    @Test
    void theVaderGripTakesNoTargetWhileItsCasterHoldsNetherite() throws Exception {
        String power = "fenvilia:special_power/telekinesis";
        // Aims at the cow, holds the grip key for five ticks, reads the cow's position, then
        // releases the key.
        String grip = "> look 0.5 65 6.5\n> key " + power + "#vader_grip\n> wait 5\n/data get entity @n[type=cow] Pos\n> release " + power + "#vader_grip\n";
        String start = "/superpower add " + power + "\n> buy " + power + "#vader_dummy\n> wait 1\n/summon minecraft:cow 0.5 64 6.5\n";
        String output = FenviliaStartTest.run(start + grip, "--op");
        String armed = FenviliaStartTest.run(start + "/give Player minecraft:netherite_ingot\n> swap\n" + grip, "--op");
        // Unarmed, the cow must be at x 0.5 with z starting with 3, pulled in from its summon z of
        // 6.5. The y value is left free.
        assertTrue(output.matches("(?s).*Cow has the following entity data: \\[0\\.5d, [\\d.]+d, 3\\.\\d+d].*"), "held 3 blocks ahead: " + output);
        // Armed, the cow must still stand exactly at its summon point.
        assertTrue(armed.contains("Cow has the following entity data: [0.5d, 64.0d, 6.5d]"), "left where it stood: " + armed);
    }

    /**
     * Each of three requests, two names and a child form, is followed by a tick, a read of
     * shapeshift_active and an inventory dump.
     */
    @Test
    void biokinesisAppliesEachShapeshiftRequestAndClearsIt() throws Exception {
        String power = "fenvilia:special_power/biokinesis";
        String read = "> wait 1\n/data get entity @s \"neoforge:attachments\".\"fenvilia:biokinesis/shapeshift_active\"\n> inventory\n";
        String output = FenviliaStartTest.run("/superpower add " + power + "\n> buy " + power + "#shapeshift_dummy\n/biokinesis shapeshift Bob\n" + read
                + "/biokinesis shapeshift Alice\n" + read + "/data get entity @s \"neoforge:attachments\".\"fenvilia:biokinesis/shapeshift_name\"\n"
                + "/biokinesis shapeshiftForm child\n" + read, "--op");
        // split with limit -1 keeps trailing empty pieces, so the piece count minus one is exactly
        // the number of value-0 lines. Three requests mean three reads, and all three must match.
        assertEquals(3, output.split("Player has the following entity data: \\{value: 0}", -1).length - 1, "each request taken up: " + output);
        // The name attachment is read after the second request, so it must hold the later name.
        assertTrue(output.contains("Player has the following entity data: {value: \"Alice\"}"), output);
        // At least one dump must end its enabled list right after shapeshift_identity, and another
        // must also include shapeshift_child. This shows the child ability turns on only after the
        // form request.
        assertTrue(output.contains("(enabled: shapeshift_dummy, shapeshift_identity)\n")
                && output.contains("(enabled: shapeshift_dummy, shapeshift_identity, shapeshift_child)"), output);
    }

    /**
     * The zombie is read twice, 20 ticks apart, and both reads must match a lifted height. The
     * caster's effects are read last.
     */
    @Test
    void theVecnaCurseLiftsAndHoldsItsTargetWhileTheCasterIsInStasis() throws Exception {
        String power = "fenvilia:special_power/telekinesis";
        String output = FenviliaStartTest.run("/superpower add " + power + "\n> buy " + power + "#vecna_dummy\n/summon minecraft:zombie 3.5 64 0.5\n"
                + "/telekinesis vecna 3.5 64 0.5\n> wait 40\n/data get entity @n[type=zombie] Pos\n> wait 20\n/data get entity @n[type=zombie] Pos\n"
                + "/data get entity @s active_effects\n", "--op");
        // The height group accepts 65.x through 69.x, while the zombie was summoned at 64, so a
        // match means it was lifted.
        Matcher heights = Pattern.compile("Zombie has the following entity data: \\[\\d\\.\\d+d, (6[5-9]\\.\\d+)d, 0\\.5d]").matcher(output);
        assertTrue(heights.find(), output);
        String first = heights.group();
        // The second find moves on to the later read, whose whole line, x included, must equal the
        // first.
        assertTrue(heights.find() && heights.group().equals(first), "held where it was lifted: " + output);
        // The caster's active effects must include stasis while the target is held.
        assertTrue(output.contains("{id: \"fenvilia:stasis\""), output);
    }

    /** Presses and lets go of a shapeshift slot's toggle key, then lets the game tick. */
    private static void press(ServerPlayer player, String slot) {
        // The enabling handler is cast to KeyBindEnablingHandler, so a slot with any other
        // enabling handler throws ClassCastException here.
        AbilityInstance<?> ability = AbilityReference.parse(SHAPESHIFT + slot).getInstance(player);
        KeyBindEnablingHandler handler = (KeyBindEnablingHandler) ability.getAbility().getStateManager().getEnablingHandler();
        handler.onKeyPressed(player, ability);
        handler.onKeyReleased(player, ability);
        // Two ticks after the release let the toggle apply before callers check the ability or the
        // identity.
        PowerTestGame.tick(player, 2);
    }
}
