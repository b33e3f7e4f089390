/*
 * Grants a movement_lock ability whose enabling handler is a held-mode conditional key bind, gated
 * on a health_percent condition with a minimum of 50. It then drives key presses, a health drop, a
 * health restore and a key release, running one power tick after each step. The assertions show
 * the ability is enabled only while the key is down and the condition passes.
 */
package net.fenvilia.power.enabling;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fenvilia.power.PowerTestGame;
import net.minecraft.server.level.ServerPlayer;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.enabling.EnablingHandler;
import org.junit.jupiter.api.Test;

/** conditional_key_bind: a held key turns the ability on only while its conditions hold. */
class ConditionalKeyBindTest {
    @Test
    void heldKeyEnablesOnlyWhileTheConditionsPass() {
        ServerPlayer player = PowerTestGame.player();
        // The enabling handler sits under the ability's state, with the health_percent condition
        // nested inside it.
        AbilityInstance<?> lock = PowerTestGame.grant(player, "lock", "{\"type\":\"fenvilia:movement_lock\",\"state\":{\"enabling\":"
                + "{\"type\":\"fenvilia:conditional_key_bind\",\"behaviour\":\"held\","
                + "\"conditions\":{\"type\":\"fenvilia:health_percent\",\"min\":50}}}}").getAbilities().get("lock");
        // The handler is read from the ability's state manager and cast below, so the test can
        // call its key and input callbacks directly.
        EnablingHandler handler = lock.getAbility().getStateManager().getEnablingHandler();
        PowerTestGame.tick(player, 1);
        assertFalse(lock.isEnabled(), "not before the key is pressed");
        ((ConditionalKeyBindEnablingHandler) handler).onKeyPressed(player, lock);
        PowerTestGame.tick(player, 1);
        assertTrue(lock.isEnabled());
        // A quarter of max health is below the 50 percent minimum, so acceptsInput refuses and the
        // next tick disables the ability even though the key is held.
        player.setHealth(player.getMaxHealth() / 4);
        assertFalse(((ConditionalKeyBindEnablingHandler) handler).acceptsInput(player, lock));
        PowerTestGame.tick(player, 1);
        assertFalse(lock.isEnabled(), "held key, but the conditions fail");
        // Health is restored before the release, so the last tick shows the released key alone
        // keeps the ability off.
        player.setHealth(player.getMaxHealth());
        ((ConditionalKeyBindEnablingHandler) handler).onKeyReleased(player, lock);
        PowerTestGame.tick(player, 1);
        assertFalse(lock.isEnabled(), "conditions pass, but the key is up");
    }
}
