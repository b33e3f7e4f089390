/*
 * Decodes Fenvilia's health_percent, interval, ability_first_tick, ability_last_tick and
 * ability_enabled conditions from JSON through Condition.CODEC and tests them on a player from
 * PowerTestGame. The tests that run a condition over several ticks record one character per tick
 * and compare the whole string with the expected pattern. The game is started once, before any
 * test in the class, and refuses checks that out-of-range settings fail to decode.
 */
package net.fenvilia.power.condition;

import static net.fenvilia.power.PowerTestGame.decode;
import static net.fenvilia.power.PowerTestGame.refuses;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fenvilia.power.PowerTestGame;
import net.minecraft.server.level.ServerPlayer;
import net.threetag.palladium.logic.condition.Condition;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.enabling.KeyBindEnablingHandler;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Fenvilia's conditions as power data reads them (by "type") and tests them on a player. */
class PowerConditionsTest {
    @BeforeAll
    static void start() {
        PowerTestGame.start();
    }

    @Test
    void healthPercentIsFlooredAndBoundsAreInclusive() {
        ServerPlayer player = PowerTestGame.player();
        Condition low = decode(Condition.CODEC, "{\"type\":\"fenvilia:health_percent\",\"max\":37}");
        // Health here is 7.5 of 20 parts, which is 37.5 percent; flooring gives 37, which still
        // meets the inclusive max of 37.
        player.setHealth(7.5F * player.getMaxHealth() / 20F);
        assertTrue(low.test(DataContext.forEntity(player)));
        // 38 percent floors to 38, which is one above the max, so the condition fails.
        player.setHealth(player.getMaxHealth() * 0.38F);
        assertFalse(low.test(DataContext.forEntity(player)));
        // A max above 100 cannot be decoded.
        assertTrue(refuses(Condition.CODEC, "{\"type\":\"fenvilia:health_percent\",\"max\":101}"));
    }

    @Test
    void intervalIsActiveForTheFirstTicksOfEachPeriod() {
        ServerPlayer player = PowerTestGame.player();
        Condition interval = decode(Condition.CODEC, "{\"type\":\"fenvilia:interval\",\"active_ticks\":3,\"disabled_ticks\":2}");
        StringBuilder pattern = new StringBuilder();
        // The period is 3 active plus 2 disabled, which is 5 ticks, so ticks 0 to 2 and 5 to 7
        // give 'x' and ticks 3, 4, 8 and 9 give '.'.
        for (int tick = 0; tick < 10; tick++) {
            player.tickCount = tick;
            pattern.append(interval.test(DataContext.forEntity(player)) ? 'x' : '.');
        }
        assertEquals("xxx..xxx..", pattern.toString());
        // On the biological clock, at its ordinary rate, the same split holds.
        Condition biological = decode(Condition.CODEC, "{\"type\":\"fenvilia:interval\",\"active_ticks\":3,\"disabled_ticks\":2,\"biological_clock\":true}");
        pattern.setLength(0);
        for (int tick = 0; tick < 10; tick++) {
            // The level is ticked once per step alongside tickCount, so the biological clock
            // advances with the same count.
            player.level().tick(() -> true);
            player.tickCount = tick;
            pattern.append(biological.test(DataContext.forEntity(player)) ? 'x' : '.');
        }
        assertEquals("xxx..xxx..", pattern.toString());
        // Zero active ticks cannot be decoded.
        assertTrue(refuses(Condition.CODEC, "{\"type\":\"fenvilia:interval\",\"active_ticks\":0,\"disabled_ticks\":2}"));
    }

    @Test
    void abilityFirstAndLastTickFireOncePerActivation() {
        ServerPlayer player = PowerTestGame.player();
        // The ability is a held key bind with an empty condition list, so the key alone decides
        // when it is enabled.
        AbilityInstance<?> lock = PowerTestGame.grant(player, "lock", "{\"type\":\"fenvilia:movement_lock\",\"state\":{\"enabling\":"
                + "{\"type\":\"fenvilia:conditional_key_bind\",\"behaviour\":\"held\",\"conditions\":[]}}}").getAbilities().get("lock");
        Condition first = decode(Condition.CODEC, "{\"type\":\"fenvilia:ability_first_tick\",\"ability\":\"lock\"}");
        Condition last = decode(Condition.CODEC, "{\"type\":\"fenvilia:ability_last_tick\",\"ability\":\"lock\"}");
        Condition missing = decode(Condition.CODEC, "{\"type\":\"fenvilia:ability_enabled\",\"ability\":\"nothing\"}");
        StringBuilder seen = new StringBuilder();
        KeyBindEnablingHandler key = (KeyBindEnablingHandler) lock.getAbility().getStateManager().getEnablingHandler();
        // The key is pressed before the first tick and released before the fourth, giving one
        // activation.
        key.onKeyPressed(player, lock);
        for (int tick = 0; tick < 6; tick++) {
            if (tick == 3) key.onKeyReleased(player, lock);
            PowerTestGame.tick(player, 1);
            DataContext context = DataContext.forAbility(player, lock);
            // 'F' takes precedence over 'L', and 'L' over 'x'. Tick 0 gives F, ticks 1 and 2 give
            // x, the release before tick 3 gives L, and the disabled ticks after it give '.'.
            seen.append(first.test(context) ? 'F' : last.test(context) ? 'L' : lock.isEnabled() ? 'x' : '.');
            // No ability named "nothing" is granted, so ability_enabled on it is false on every
            // tick.
            assertFalse(missing.test(context));
        }
        assertEquals("FxxL..", seen.toString());
    }
}
