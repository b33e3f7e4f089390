/*
 * Checks jump_impulse, which pushes a player when a LivingJumpEvent is posted, and movement_lock,
 * whose locked flag turns on only once a tick has enabled the ability.
 */
package net.fenvilia.power.ability.movement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fenvilia.power.PowerTestGame;
import net.fenvilia.power.ability.utility.MovementLockAbility;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import org.junit.jupiter.api.Test;

/** Movement abilities as power data configures them, acting on a player. */
class MovementAbilitiesTest {
    @Test
    void jumpImpulseKicksAlongTheLookWithoutPitchAndCapsAtEight() {
        ServerPlayer player = PowerTestGame.player();
        // forward 20 is above the cap of 8.
        PowerTestGame.grant(player, "kick", "{\"type\":\"fenvilia:jump_impulse\",\"forward\":20}");
        PowerTestGame.tick(player, 1);
        player.setYRot(0F);
        player.setXRot(-60F);
        player.setDeltaMovement(new Vec3(0, 0.42, 0));
        NeoForge.EVENT_BUS.post(new LivingEvent.LivingJumpEvent(player));
        Vec3 look = player.getLookAngle();
        // The look's pitch of -60 is dropped: its x and z are normalised to a unit horizontal
        // vector, here (0, 0, 1), and scaled by 8. The jump's 0.42 rise is then added back, giving
        // (0, 0.42, 8).
        Vec3 expected = new Vec3(look.x, 0, look.z).normalize().scale(8).add(0, 0.42, 0);
        assertEquals(0, player.getDeltaMovement().subtract(expected).length(), 1e-6);
        assertTrue(player.hurtMarked);
    }

    @Test
    void movementLockHoldsOnlyWhileEnabled() {
        ServerPlayer player = PowerTestGame.player();
        PowerTestGame.grant(player, "lock", "{\"type\":\"fenvilia:movement_lock\"}");
        // Granted but not yet ticked, so the ability is not enabled.
        assertFalse(MovementLockAbility.locked(player));
        PowerTestGame.tick(player, 1);
        assertTrue(MovementLockAbility.locked(player));
    }
}
