/*
 * The first test grants the adaptation ability, ticks once, and posts LivingDamageEvent.Pre
 * through hit, which returns the damage left after the handler. Each hit records a learned value
 * under damage/ plus the damage type in the player's AdaptationData.STATE. The second test works
 * on AdaptationState values alone, covering unlocking, decay and the MAX clamp.
 */
package net.fenvilia.power.adaptation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fenvilia.power.PowerTestGame;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import org.junit.jupiter.api.Test;

/** The adaptation ability learning resistance from hits, and its state's thresholds and decay. */
class AdaptationAbilityTest {
    private static float hit(ServerPlayer player, float amount) {
        return NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(player, player.damageSources().generic(), amount)).getNewDamage();
    }

    @Test
    void hitsTeachResistanceToTheirDamageTypeCappedPerHit() {
        ServerPlayer player = PowerTestGame.player();
        PowerTestGame.grant(player, "adaptation", "{\"type\":\"fenvilia:adaptation\",\"prefix\":\"fenvilia:adaptation/\",\"traits\":[],"
                + "\"damage_gain_cap\":15,\"damage_gain_multiplier\":2}");
        PowerTestGame.tick(player, 1);
        // The learned value is still 0 when the first hit lands, so all 40 points go through.
        assertEquals(40F, hit(player, 40F), "the first hit meets no resistance");
        // The recorded gain is 30, the damage_gain_cap 15 times the damage_gain_multiplier 2,
        // instead of 80 from the whole 40-point hit.
        assertEquals(30D, player.getData(AdaptationData.STATE).value("damage/generic"), 1e-9);
        // With 30 learned for generic damage, the next 10-point hit is cut to 9.7.
        assertEquals(9.7F, hit(player, 10F), 1e-5);
    }

    @Test
    void unlockHasHysteresisAndIdleValuesDecayAfterGrace() {
        AdaptationState state = AdaptationState.EMPTY.expose("t", 500);
        assertTrue(state.unlocked("t"));
        // With 100 ticks of grace, the 200 idle ticks after it bring 500 down to 400.
        AdaptationState decayed = state.advance(100 + 200, 100, 2000);
        assertEquals(400D, decayed.value("t"), 1e-9);
        // 400 is still unlocked, although exposure to 450 alone never unlocks: once unlocked, a
        // value may fall below the unlock level before it locks again.
        assertTrue(decayed.unlocked("t"));
        // One more idle tick takes the value under 400 and the trait locks.
        assertFalse(decayed.advance(1, 100, 2000).unlocked("t"));
        assertFalse(AdaptationState.EMPTY.expose("t", 450).unlocked("t"));
        // After 2000 idle ticks past the grace period, the entry is dropped altogether.
        assertTrue(state.advance(100 + 2000, 100, 2000).entries().isEmpty());
        // A huge exposure is clamped to AdaptationState.MAX.
        assertEquals(AdaptationState.MAX, state.expose("t", 1e9).value("t"));
    }
}
