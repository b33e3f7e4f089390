/*
 * Drives kinetic_strike the way a mob attack does. begin opens a strike for an attacker and
 * target, and returns null when the attacker lacks the ability. bonus reports the attacker's extra
 * damage only while that strike is open, and closing the strike ends it. A hit landed inside the
 * strike launches the target along the attacker's look.
 */
package net.fenvilia.power.ability.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import net.fenvilia.power.PowerTestGame;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/**
 * kinetic_strike, entered as the mob-attack hook does it: while a strike is open the attacker gets the
 * clamped bonus, and a strike that lands launches the target along the attacker's look.
 */
class KineticStrikeAbilityTest {
    @Test
    void aLandedStrikeGivesTheBonusAndLaunchesTheTarget() {
        ServerPlayer player = PowerTestGame.player();
        Zombie striker = new Zombie(EntityType.ZOMBIE, player.level());
        striker.setPos(0, 64, 0);
        // Yaw -90 looks along +X, toward the target at x = 1, so the launch should point along (1,
        // 0, 0).
        striker.setYRot(-90F);
        striker.setXRot(0F);
        player.level().addFreshEntity(striker);
        Zombie target = new Zombie(EntityType.ZOMBIE, player.level());
        target.setPos(1, 64, 0);
        player.level().addFreshEntity(target);
        assertNull(KineticStrikeAbility.begin(striker, target), "no strike without the ability");
        PowerTestGame.grant(striker, "strike", "{\"type\":\"fenvilia:kinetic_strike\",\"settings\":{\"bonus_multiplier\":2,\"max_bonus\":50,\"launch_multiplier\":1}}");
        PowerTestGame.tick(striker, 1);
        float raw = KineticStrikeAbility.strength(striker);
        // Try-with-resources closes the strike, so the bonus checks after the block see it ended.
        try (var strike = KineticStrikeAbility.begin(striker, target)) {
            assertNotNull(strike);
            // The expected bonus is strength times the bonus_multiplier of 2, never below 3, and
            // the target of the strike gets no bonus.
            assertEquals(Math.max(3, raw * 2), KineticStrikeAbility.bonus(striker), 1e-5);
            assertEquals(0.0, KineticStrikeAbility.bonus(target));
            target.hurtServer(player.level(), striker.damageSources().mobAttack(striker), 4F);
        }
        assertEquals(0.0, KineticStrikeAbility.bonus(striker), "the bonus ends with the strike");
        Vec3 launch = target.getDeltaMovement();
        // With a launch_multiplier of 1 the launch speed is the square root of the strength,
        // capped at 16; for example, a strength of 9 would give 3.
        assertEquals(Math.min(16, Math.sqrt(raw)), launch.length(), 1e-4);
        assertEquals(1.0, launch.normalize().x, 1e-6);
    }
}
