/*
 * Checks validated_mode_switch with two modes split by health percentage: wounded at 50 or less,
 * and steady at 51 or more. The test reads the active key after a tick at full health and again at
 * quarter health, then decodes an entry with no modes at all.
 */
package net.fenvilia.power.ability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import net.fenvilia.power.PowerTestGame;
import net.minecraft.server.level.ServerPlayer;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.ModeSwitchAbility;
import org.junit.jupiter.api.Test;

/** validated_mode_switch moves off a selected mode whose conditions fail, onto an eligible one. */
class ValidatedModeSwitchAbilityTest {
    @Test
    void anIneligibleSelectionFallsBackToAnEligibleModeAndAnEligibleOneIsKept() {
        ServerPlayer player = PowerTestGame.player();
        AbilityInstance<?> modes = PowerTestGame.grant(player, "modes", "{\"type\":\"fenvilia:validated_mode_switch\",\"modes\":{"
                + "\"wounded\":{\"name\":\"Wounded\",\"conditions\":{\"type\":\"fenvilia:health_percent\",\"max\":50}},"
                + "\"steady\":{\"name\":\"Steady\",\"conditions\":{\"type\":\"fenvilia:health_percent\",\"min\":51}}}}")
                .getAbilities().get("modes");
        player.setHealth(player.getMaxHealth());
        PowerTestGame.tick(player, 1);
        // Full health is 100 percent, which only steady's minimum of 51 admits.
        assertEquals("steady", ModeSwitchAbility.getActiveKey(modes));

        // A quarter of max health is 25 percent, which is under wounded's maximum of 50 and under
        // steady's minimum.
        player.setHealth(player.getMaxHealth() / 4);
        PowerTestGame.tick(player, 1);
        assertEquals("wounded", ModeSwitchAbility.getActiveKey(modes));

        // An empty modes map leaves no mode to fall back to and fails at decode.
        assertThrows(IllegalArgumentException.class,
                () -> PowerTestGame.decode(Ability.CODEC, "{\"type\":\"fenvilia:validated_mode_switch\",\"modes\":{}}"));
    }
}
