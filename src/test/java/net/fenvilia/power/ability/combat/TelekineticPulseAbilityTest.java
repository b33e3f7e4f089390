/*
 * Drives telekinetic_pulse through PowerTestGame on a player at the origin. One test runs push
 * mode around the caster and checks velocity, damage and that no second pulse follows while the
 * ability stays enabled. The other aims stasis along the look, checks that the effect lands only
 * on the aimed zombie, then checks that an unknown mode fails to decode.
 */
package net.fenvilia.power.ability.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fenvilia.power.PowerTestGame;
import net.fenvilia.power.SerumEffects;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.phys.Vec3;
import net.threetag.palladium.power.ability.Ability;
import org.junit.jupiter.api.Test;

/** telekinetic_pulse: one pulse on activation that pushes, pulls, holds or disarms its targets. */
class TelekineticPulseAbilityTest {
    private static Zombie zombie(ServerPlayer player, double x, double z) {
        Zombie zombie = new Zombie(EntityType.ZOMBIE, player.level());
        zombie.setPos(x, 64, z);
        player.level().addFreshEntity(zombie);
        return zombie;
    }

    @Test
    void areaPushDrivesEveryoneInRadiusOutwardAndHurtsThem() {
        ServerPlayer player = PowerTestGame.player();
        player.setPos(0, 64, 0);
        // Inside radius 4, east stands 2 blocks along +x and north 3 blocks along -z; distant, at
        // 12, is outside.
        Zombie east = zombie(player, 2, 0), north = zombie(player, 0, -3), distant = zombie(player, 12, 0);
        float full = east.getHealth();
        PowerTestGame.grant(player, "push", "{\"type\":\"fenvilia:telekinetic_pulse\",\"mode\":\"push\",\"around_caster\":true,"
                + "\"radius\":4,\"speed\":1.5,\"damage\":3}");
        PowerTestGame.tick(player, 1);
        // The result equals the unit direction away from the caster times speed: (2, 0, 0)
        // normalised is (1, 0, 0), times 1.5 gives (1.5, 0, 0), and exact equality also shows that
        // y stays 0.
        assertEquals(new Vec3(1.5, 0, 0), east.getDeltaMovement());
        assertEquals(-1.5, north.getDeltaMovement().z, 1e-9);
        // Damage 3 comes off the zombie's full health in that single pulse.
        assertEquals(full - 3F, east.getHealth(), 1e-4);
        assertEquals(Vec3.ZERO, distant.getDeltaMovement());
        assertEquals(full, distant.getHealth());
        PowerTestGame.tick(player, 5);
        assertEquals(full - 3F, east.getHealth(), 1e-4, "one pulse per activation");
    }

    @Test
    void aimedStasisHoldsOnlyTheAimedTarget() {
        ServerPlayer player = PowerTestGame.player();
        player.setPos(0, 64, 0);
        player.setYRot(0F);
        player.setXRot(0F);
        // With yaw and pitch 0 the look runs along +z, so (0, 4) is in front of the player and (3,
        // 0) is off to the side.
        Zombie aimed = zombie(player, 0, 4), beside = zombie(player, 3, 0);
        // Raising the aimed zombie so its feet sit one block below the player's eyes puts the
        // horizontal eye line through its body.
        aimed.setPos(0, player.getEyeY() - 1, 4);
        PowerTestGame.grant(player, "hold", "{\"type\":\"fenvilia:telekinetic_pulse\",\"mode\":\"stasis\",\"stasis_level\":2,\"duration\":40}");
        PowerTestGame.tick(player, 1);
        assertTrue(aimed.hasEffect(SerumEffects.STASIS));
        // stasis_level 2 becomes amplifier 1, because effect amplifiers count from zero; duration
        // 40 passes through unchanged.
        assertEquals(1, aimed.getEffect(SerumEffects.STASIS).getAmplifier());
        assertEquals(40, aimed.getEffect(SerumEffects.STASIS).getDuration());
        assertFalse(beside.hasEffect(SerumEffects.STASIS));
        // An unknown mode name makes decoding throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> PowerTestGame.decode(Ability.CODEC, "{\"type\":\"fenvilia:telekinetic_pulse\",\"mode\":\"shove\"}"));
    }
}
