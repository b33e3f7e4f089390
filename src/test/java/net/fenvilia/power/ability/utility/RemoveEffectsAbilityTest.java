/*
 * Grants remove_effects for poison while both poison and strength are active, and ticks once to
 * check that only poison goes. It then re-applies poison and ticks again, to show that clearing
 * happens on each enabled tick and not only on activation.
 */
package net.fenvilia.power.ability.utility;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fenvilia.power.PowerTestGame;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import org.junit.jupiter.api.Test;

/** remove_effects clears only its listed effects, on activation and on every enabled tick. */
class RemoveEffectsAbilityTest {
    @Test
    void clearsListedEffectsAgainWhenReappliedAndLeavesOthers() {
        ServerPlayer player = PowerTestGame.player();
        player.addEffect(new MobEffectInstance(MobEffects.POISON, 200));
        player.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 200));
        PowerTestGame.grant(player, "cure", "{\"type\":\"fenvilia:remove_effects\",\"effects\":[\"minecraft:poison\"]}");
        PowerTestGame.tick(player, 1);
        assertFalse(player.hasEffect(MobEffects.POISON));
        assertTrue(player.hasEffect(MobEffects.STRENGTH));
        // Poison is re-applied after the first clear; the next tick has to remove it again.
        player.addEffect(new MobEffectInstance(MobEffects.POISON, 200));
        PowerTestGame.tick(player, 1);
        assertFalse(player.hasEffect(MobEffects.POISON));
    }
}
