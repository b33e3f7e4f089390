/*
 * Decodes model_animation and duplication entries through Ability.CODEC to show which ones pass
 * and which fail, and calls MeleeSwingAbility.Mode.hand directly with each main arm. decode throws
 * IllegalArgumentException on a bad entry, while refuses reports a rejection by returning true.
 */
package net.fenvilia.power.ability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fenvilia.power.PowerTestGame;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.threetag.palladium.power.ability.Ability;
import org.junit.jupiter.api.Test;

/**
 * The server-side rules of abilities whose effect happens on the client or under the launcher:
 * what their data may say, and how melee_swing maps an arm to a hand.
 */
class ClientBoundAbilityRulesTest {
    @Test
    void modelAnimationNeedsExplicitBonesAndAPriorityInRange() {
        // Priority 1000 is accepted and 1001 is refused, so 1000 is the inclusive top of the
        // range.
        PowerTestGame.decode(Ability.CODEC, "{\"type\":\"fenvilia:model_animation\",\"controller\":\"test:arms\",\"bones\":[\"left_arm\"],\"priority\":1000}");
        // An empty bones list fails outright when decoded; bones must be named explicitly.
        assertThrows(IllegalArgumentException.class,
                () -> PowerTestGame.decode(Ability.CODEC, "{\"type\":\"fenvilia:model_animation\",\"controller\":\"test:arms\",\"bones\":[]}"));
        assertTrue(PowerTestGame.refuses(Ability.CODEC,
                "{\"type\":\"fenvilia:model_animation\",\"controller\":\"test:arms\",\"bones\":[\"left_arm\"],\"priority\":1001}"));
    }

    @Test
    void duplicationRefusesAnUnknownActionWhenRead() {
        PowerTestGame.decode(Ability.CODEC, "{\"type\":\"fenvilia:duplication\",\"action\":\"cycle\"}");
        // cycle is a known action, but clone is not, so it fails when the data is read rather than
        // later in play.
        assertThrows(IllegalArgumentException.class,
                () -> PowerTestGame.decode(Ability.CODEC, "{\"type\":\"fenvilia:duplication\",\"action\":\"clone\"}"));
    }

    @Test
    void meleeSwingPicksThePhysicalArmWhateverTheMainArm() {
        // With a right main arm the physical left arm is the off hand; with a left main arm it is
        // the main hand.
        assertEquals(InteractionHand.OFF_HAND, MeleeSwingAbility.Mode.LEFT.hand(HumanoidArm.RIGHT, false));
        assertEquals(InteractionHand.MAIN_HAND, MeleeSwingAbility.Mode.LEFT.hand(HumanoidArm.LEFT, false));
        assertEquals(InteractionHand.OFF_HAND, MeleeSwingAbility.Mode.RIGHT.hand(HumanoidArm.LEFT, true));
        // For ALTERNATE with a right main arm, the flag picks the hand: true gives the off hand
        // and false gives the main hand.
        assertEquals(InteractionHand.OFF_HAND, MeleeSwingAbility.Mode.ALTERNATE.hand(HumanoidArm.RIGHT, true));
        assertEquals(InteractionHand.MAIN_HAND, MeleeSwingAbility.Mode.ALTERNATE.hand(HumanoidArm.RIGHT, false));
    }
}
