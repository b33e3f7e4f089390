/*
 * Checks strength_damage in its three targeting modes, each dealing the caster's attack damage
 * times damage_multiplier on an enabled tick. With radius it hits everything within the radius,
 * then waits hit_interval ticks before hitting the same target again. With range it hits the
 * entity on the look line. With hold_ability it hits only the entity held by the named
 * target_hold, and releases it when release_hold is set.
 */
package net.fenvilia.power.ability.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import net.fenvilia.power.PowerTestGame;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import org.junit.jupiter.api.Test;

/** strength_damage: each enabled tick hurts what is in reach by attack damage times the multiplier. */
class StrengthDamageAbilityTest {
    /**
     * Places a zombie on the x axis at y 64 and adds it to the level, so its distance from the
     * player at the origin is just |x|.
     */
    private static Zombie zombie(ServerPlayer player, double x) {
        Zombie zombie = new Zombie(EntityType.ZOMBIE, player.level());
        zombie.setPos(x, 64, 0);
        player.level().addFreshEntity(zombie);
        return zombie;
    }

    @Test
    void radialHitsOnlyWithinRadiusAndRespectsHitInterval() {
        ServerPlayer player = PowerTestGame.player();
        player.setPos(0, 64, 0);
        Zombie near = zombie(player, 2), far = zombie(player, 6);
        // near, at 2, is inside the radius of 3 and far, at 6, is not; a hit_interval of 100 keeps
        // the second tick from hitting near again.
        PowerTestGame.grant(player, "slam", "{\"type\":\"fenvilia:strength_damage\",\"radius\":3,\"damage_multiplier\":1.5,\"hit_interval\":100}");
        float full = near.getHealth();
        // The expected damage is read from the player's attack damage attribute times 1.5, so it
        // follows whatever that attribute holds.
        double dealt = player.getAttributeValue(Attributes.ATTACK_DAMAGE) * 1.5;
        PowerTestGame.tick(player, 1);
        assertEquals(full - dealt, near.getHealth(), 1e-4);
        assertEquals(full, far.getHealth());
        PowerTestGame.tick(player, 1);
        assertEquals(full - dealt, near.getHealth(), 1e-4, "the target is on cooldown for hit_interval ticks");
    }

    @Test
    void raycastHitsTheAimedEntity() {
        ServerPlayer player = PowerTestGame.player();
        player.setPos(0, 64, 0);
        // Yaw -90 looks along +X, toward aimed at x = 2 and away from behind at x = -2.
        player.setYRot(-90F);
        player.setXRot(0F);
        Zombie aimed = zombie(player, 2);
        // Raising aimed so its feet are 1 block below eye height puts the eye-level look line
        // through its body.
        aimed.setPos(2, player.getEyeY() - 1, 0);
        Zombie behind = zombie(player, -2);
        float full = aimed.getHealth();
        PowerTestGame.grant(player, "punch", "{\"type\":\"fenvilia:strength_damage\",\"range\":4,\"damage_multiplier\":2}");
        PowerTestGame.tick(player, 1);
        assertEquals(full - player.getAttributeValue(Attributes.ATTACK_DAMAGE) * 2, aimed.getHealth(), 1e-4);
        assertEquals(full, behind.getHealth());
    }

    @Test
    void holdFinisherHitsOnlyTheHeldTargetAndReleasesIt() {
        ServerPlayer player = PowerTestGame.player();
        player.setPos(0, 64, 0);
        player.setYRot(0F);
        player.setXRot(0F);
        Zombie held = new Zombie(EntityType.ZOMBIE, player.level());
        held.setPos(0, 64, 2);
        player.level().addFreshEntity(held);
        Zombie bystander = zombie(player, 1);
        float full = held.getHealth();
        PowerTestGame.grant(player, "grab", "{\"type\":\"fenvilia:target_hold\"}");
        PowerTestGame.grant(player, "finisher", "{\"type\":\"fenvilia:strength_damage\",\"radius\":5,"
                + "\"hold_ability\":\"test:grab#grab\",\"release_hold\":true}");
        PowerTestGame.tick(player, 1);
        // No damage_multiplier is given, so the held zombie loses exactly one attack damage, which
        // amounts to a multiplier of 1.
        assertEquals(full - player.getAttributeValue(Attributes.ATTACK_DAMAGE), held.getHealth(), 1e-4);
        // The bystander at x = 1 sits inside the radius of 5, so its full health shows the radius
        // was not used.
        assertEquals(full, bystander.getHealth(), "with a hold reference the radius is not used");
        assertFalse(TargetHoldAbility.held(held));
    }
}
