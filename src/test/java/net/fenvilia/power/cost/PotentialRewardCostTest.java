/*
 * Checks when the potential_reward cost reports enough currency. It is decoded from power data and
 * then asked about a player with no potential power, with the power granted, and with its node
 * marked bought.
 */
package net.fenvilia.power.cost;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fenvilia.power.PowerTestGame;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.threetag.palladium.component.PalladiumDataComponents;
import net.threetag.palladium.logic.cost.Cost;
import net.threetag.palladium.power.ability.AbilityInstance;
import org.junit.jupiter.api.Test;

/** potential_reward pays out only while the potential node is not yet bought. */
class PotentialRewardCostTest {
    @Test
    void eligibleOnlyWithThePotentialPowerAndAnUnboughtNode() {
        Cost cost = PowerTestGame.decode(Cost.CODEC, "{\"type\":\"fenvilia:potential_reward\"}");
        // Decoding returns the shared INSTANCE rather than a new object.
        assertSame(PotentialRewardCost.INSTANCE, cost);
        ServerPlayer player = PowerTestGame.player();
        // A player without the potential power is never eligible.
        assertFalse(cost.hasEnoughCurrency(player));
        // The ability is granted under the power id fenvilia:special_power/potential;
        // movement_lock only supplies an ability instance to act as the node.
        AbilityInstance<?> node = PowerTestGame.grant(player, Identifier.parse("fenvilia:special_power/potential"), "potential_dummy",
                "{\"type\":\"fenvilia:movement_lock\"}").getAbilities().get("potential_dummy");
        assertTrue(cost.hasEnoughCurrency(player));
        // Setting BOUGHT on that instance turns eligibility off again.
        node.set(PalladiumDataComponents.Abilities.BOUGHT.get(), true);
        assertFalse(cost.hasEnoughCurrency(player));
        // Already bought: paying again grants nothing (and touches no points).
        cost.consumeCurrency(player);
    }
}
