/*
 * Checks that attribute_cap clamps an attribute's final value, multiplier included, to the lowest
 * enabled ceiling. One cap is always on and one follows a held key. The test goes through both
 * caps, then the loose cap alone, then a value under the ceiling, and ticks the player before each
 * read.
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

/** attribute_cap holds the final value, multipliers included, at the lowest enabled ceiling, and never raises it. */
class AttributeCapAbilityTest {
    /**
     * Ends an ability's JSON with a state whose enabling is a held key bind with no conditions,
     * plus the closing braces, so the text before it must leave its object open.
     */
    private static final String HELD = ",\"state\":{\"enabling\":{\"type\":\"fenvilia:conditional_key_bind\",\"behaviour\":\"held\",\"conditions\":[]}}}";

    @Test
    void lowestCeilingCapsTheFinalValueUntilReleased() {
        ServerPlayer player = PowerTestGame.player();
        // Vanilla attributes are not in the stand-in's attribute registry, so the mod's own one serves.
        AttributeInstance value = player.getAttribute(BuiltInRegistries.ATTRIBUTE.get(Identifier.parse("fenvilia:stamina_replenishment")).orElseThrow());
        // Base 0.5 doubled by the total multiplier gives 1.0 uncapped, which is above both
        // ceilings.
        value.setBaseValue(0.5);
        value.addTransientModifier(new AttributeModifier(Identifier.parse("test:double"), 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        PowerTestGame.grant(player, "loose", "{\"type\":\"fenvilia:attribute_cap\",\"attribute\":\"fenvilia:stamina_replenishment\",\"maximum\":0.8}");
        AbilityInstance<?> tight = PowerTestGame.grant(player, "tight", "{\"type\":\"fenvilia:attribute_cap\","
                + "\"attribute\":\"fenvilia:stamina_replenishment\",\"maximum\":0.6" + HELD).getAbilities().get("tight");
        KeyBindEnablingHandler key = (KeyBindEnablingHandler) tight.getAbility().getStateManager().getEnablingHandler();
        key.onKeyPressed(player, tight);
        PowerTestGame.tick(player, 2);
        // With both caps on, the lower ceiling of 0.6 wins over 0.8.
        assertEquals(0.6, value.getValue(), 1e-9);
        key.onKeyReleased(player, tight);
        PowerTestGame.tick(player, 1);
        assertEquals(0.8, value.getValue(), 1e-9, "the other cap still holds");

        // Base 0.2 doubles to 0.4, which is already under the 0.8 cap, so the cap has nothing to
        // clamp.
        value.setBaseValue(0.2);
        PowerTestGame.tick(player, 1);
        assertEquals(0.4, value.getValue(), 1e-9, "a value under the ceiling is not raised");
    }
}
