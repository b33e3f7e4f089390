/*
 * Checks three velocity-setting abilities on a player ticked through PowerTestGame, comparing
 * motion with assertMotion. dynamic_leap launches along the look, and directed_motion's vertical
 * and stop_horizontal modes rewrite parts of the velocity, either continuously or once.
 * sprint_leap adds a look-aligned push when a LivingJumpEvent is posted for a sprinting player.
 * One test also checks that an unknown directed_motion mode fails to decode.
 */
package net.fenvilia.power.ability.movement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fenvilia.power.PowerTestGame;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.threetag.palladium.power.ability.Ability;
import org.junit.jupiter.api.Test;

/** Abilities that set a player's velocity: dynamic_leap, directed_motion and sprint_leap. */
class MotionAbilitiesTest {
    /**
     * Compares vectors by the length of their difference, so floating-point error within 1e-6
     * passes; the message shows the actual motion.
     */
    private static void assertMotion(Vec3 expected, ServerPlayer player) {
        assertEquals(0, player.getDeltaMovement().subtract(expected).length(), 1e-6, "motion " + player.getDeltaMovement());
    }

    @Test
    void dynamicLeapLaunchesAlongTheLookCappedAtSixteenAndForgetsTheFall() {
        ServerPlayer player = PowerTestGame.player();
        player.setYRot(30F);
        player.setXRot(-40F);
        player.fallDistance = 12;
        // Velocity 20 is above the cap, so the expected launch is the unit look vector times 16.
        PowerTestGame.grant(player, "leap", "{\"type\":\"fenvilia:dynamic_leap\",\"velocity\":20}");
        PowerTestGame.tick(player, 1);
        assertMotion(player.getLookAngle().scale(16), player);
        // The fall distance of 12 is reset to 0, so the leap forgets the earlier fall, and
        // hurtMarked is set so the new velocity is sent to the client.
        assertEquals(0, player.fallDistance);
        assertTrue(player.hurtMarked);
    }

    @Test
    void verticalModeReplacesOnlyTheVerticalSpeedOnEveryEnabledTick() {
        ServerPlayer player = PowerTestGame.player();
        PowerTestGame.grant(player, "rise", "{\"type\":\"fenvilia:directed_motion\",\"mode\":\"vertical\",\"speed\":0.8}");
        player.setDeltaMovement(new Vec3(0.3, -1, 0.2));
        PowerTestGame.tick(player, 1);
        // Only y is replaced, by speed 0.8; x 0.3 and z 0.2 pass through.
        assertMotion(new Vec3(0.3, 0.8, 0.2), player);
        player.setDeltaMovement(new Vec3(-0.1, -0.5, 0));
        PowerTestGame.tick(player, 1);
        // A second tick with new motion gets the same treatment, so the mode acts on every enabled
        // tick.
        assertMotion(new Vec3(-0.1, 0.8, 0), player);

        assertThrows(IllegalArgumentException.class,
                () -> PowerTestGame.decode(Ability.CODEC, "{\"type\":\"fenvilia:directed_motion\",\"mode\":\"sideways\"}"));
    }

    @Test
    void aNonContinuousHorizontalStopKeepsGravityAndActsOnlyOnActivation() {
        ServerPlayer player = PowerTestGame.player();
        PowerTestGame.grant(player, "brake", "{\"type\":\"fenvilia:directed_motion\",\"mode\":\"stop_horizontal\",\"continuous\":false}");
        player.setDeltaMovement(new Vec3(1, -0.5, 1));
        PowerTestGame.tick(player, 1);
        // The first enabled tick zeroes x and z and keeps the falling -0.5.
        assertMotion(new Vec3(0, -0.5, 0), player);
        player.setDeltaMovement(new Vec3(1, -0.5, 1));
        PowerTestGame.tick(player, 1);
        // With continuous false, the next tick leaves the restored motion alone.
        assertMotion(new Vec3(1, -0.5, 1), player);
    }

    @Test
    void sprintLeapFiresOnSprintJumpsOnly() {
        ServerPlayer player = PowerTestGame.player();
        PowerTestGame.grant(player, "sprint", "{\"type\":\"fenvilia:sprint_leap\",\"velocity\":1.5}");
        // One tick runs first so the ability is enabled before the jump event is posted.
        PowerTestGame.tick(player, 1);
        player.setYRot(0F);
        player.setXRot(0F);
        player.setDeltaMovement(new Vec3(0, 0.42, 0));
        NeoForge.EVENT_BUS.post(new LivingEvent.LivingJumpEvent(player));
        // Without sprinting the jump motion is left as it was.
        assertMotion(new Vec3(0, 0.42, 0), player);

        player.setSprinting(true);
        NeoForge.EVENT_BUS.post(new LivingEvent.LivingJumpEvent(player));
        Vec3 look = player.getLookAngle();
        // While sprinting, the horizontal motion becomes the look's x and z times 1.5 and the
        // jump's 0.42 rise is kept; with yaw 0 and pitch 0 that gives (0, 0.42, 1.5).
        assertMotion(new Vec3(look.x * 1.5, 0.42, look.z * 1.5), player);
    }
}
