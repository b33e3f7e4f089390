/*
 * Checks that bounded_attribute_bonus raises an attribute's final value, after a doubling total
 * multiplier, no higher than its ceiling. It also checks that the bonus is gone once the held key
 * is released, and that nothing is added when the value already sits above the ceiling.
 */
package net.fenvilia.power.ability;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.fenvilia.power.PowerTestGame;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.enabling.KeyBindEnablingHandler;
import org.junit.jupiter.api.Test;

/** bounded_attribute_bonus lifts the final value up to its ceiling, never past it, and never lowers it. */
class BoundedAttributeBonusAbilityTest {
    /**
     * Closes the ability JSON with a held key bind that has no conditions, plus the braces that
     * end the state and the ability.
     */
    private static final String HELD = ",\"state\":{\"enabling\":{\"type\":\"fenvilia:conditional_key_bind\",\"behaviour\":\"held\",\"conditions\":[]}}}";

    @Test
    void bonusStopsAtTheCeilingThroughOtherMultipliersAndLeavesOnRelease() {
        ServerPlayer player = PowerTestGame.player();
        // Vanilla attributes are not in the stand-in's attribute registry, so the mod's own one serves.
        AttributeInstance value = player.getAttribute(BuiltInRegistries.ATTRIBUTE.get(Identifier.parse("fenvilia:stamina_replenishment")).orElseThrow());
        // Base 0.1 doubled gives 0.2 without the bonus. A 0.5 bonus would pass the 0.3 ceiling
        // however it combines with the multiplier, so the final value is lifted by only 0.1.
        value.setBaseValue(0.1);
        value.addTransientModifier(new AttributeModifier(Identifier.parse("test:double"), 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        AbilityInstance<?> bonus = PowerTestGame.grant(player, "bonus", "{\"type\":\"fenvilia:bounded_attribute_bonus\","
                + "\"attribute\":\"fenvilia:stamina_replenishment\",\"bonus\":0.5,\"ceiling\":0.3" + HELD).getAbilities().get("bonus");
        KeyBindEnablingHandler key = (KeyBindEnablingHandler) bonus.getAbility().getStateManager().getEnablingHandler();
        key.onKeyPressed(player, bonus);
        PowerTestGame.tick(player, 3);
        assertEquals(0.3, value.getValue(), 1e-9);
        key.onKeyReleased(player, bonus);
        PowerTestGame.tick(player, 1);
        // With the key released, the value falls back to the doubled base of 0.2.
        assertEquals(0.2, value.getValue(), 1e-9);

        // Already above the ceiling: nothing is added, nothing is taken.
        value.setBaseValue(0.4);
        key.onKeyPressed(player, bonus);
        PowerTestGame.tick(player, 1);
        // Base 0.4 doubles to 0.8, which is over the 0.3 ceiling, and it stays 0.8 with the key
        // held.
        assertEquals(0.8, value.getValue(), 1e-9);
    }
}
