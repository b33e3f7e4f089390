/*
 * Checks melee_counter by posting incoming-damage events at a player holding it. A mob attack from
 * within range is cancelled, and the attacker loses the defender's attack damage times
 * damage_multiplier. Hits from out of range, or with no attacker, pass through.
 */
package net.fenvilia.power.ability.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fenvilia.power.PowerTestGame;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import org.junit.jupiter.api.Test;

/** melee_counter: a direct melee hit from within range is cancelled and paid back to the attacker. */
class MeleeCounterAbilityTest {
    @Test
    void inRangeMeleeIsCancelledAndReturnedScaledByAttackDamage() {
        ServerPlayer player = PowerTestGame.player();
        player.setPos(0, 64, 0);
        Zombie zombie = new Zombie(EntityType.ZOMBIE, player.level());
        // The zombie stands 2 blocks away, inside the range of 3.
        zombie.setPos(2, 64, 0);
        PowerTestGame.grant(player, "counter", "{\"type\":\"fenvilia:melee_counter\",\"range\":3,\"damage_multiplier\":2.5}");
        PowerTestGame.tick(player, 1);
        float before = zombie.getHealth();
        LivingIncomingDamageEvent hit = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(player, player.damageSources().mobAttack(zombie), 6F));
        assertTrue(hit.isCanceled());
        assertTrue(zombie.getHealth() < before);
        // The payback uses the defender's attack damage times 2.5, not the 6 incoming damage.
        assertEquals(before - player.getAttributeValue(Attributes.ATTACK_DAMAGE) * 2.5, zombie.getHealth(), 1e-4);

        // At 4 blocks the attacker is past the range of 3, so the hit is not cancelled.
        zombie.setPos(4, 64, 0);
        assertFalse(NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(player, player.damageSources().mobAttack(zombie), 6F)).isCanceled());
        zombie.setPos(1, 64, 0);
        // A generic source has no attacker, so the hit does not count as melee even with the
        // zombie 1 block away.
        assertFalse(NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(player, player.damageSources().generic(), 6F)).isCanceled());
    }
}
