/*
 * Checks how damage_reduction abilities, granted from JSON power data, scale an incoming hit.
 * Several enabled reductions do not multiply together, type filters decide which hits count, and a
 * malformed type id fails when the data is decoded. Each case grants the abilities, ticks once so
 * they turn on, then measures a hit.
 */
package net.fenvilia.power.ability.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import net.fenvilia.power.PowerTestGame;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.threetag.palladium.power.ability.Ability;
import org.junit.jupiter.api.Test;

/** damage_reduction as power data configures it, met by the game's incoming-damage event. */
class DamageReductionAbilityTest {
    /**
     * Posts the incoming-damage event straight to the bus and reads back the amount the listeners
     * left, so no health or armour math is involved.
     */
    private static float hit(ServerPlayer player, float amount) {
        return NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(player, player.damageSources().generic(), amount)).getAmount();
    }

    @Test
    void strongestEnabledReductionWinsWithoutStacking() {
        ServerPlayer player = PowerTestGame.player();
        PowerTestGame.grant(player, "half", "{\"type\":\"fenvilia:damage_reduction\",\"damage_multiplier\":0.5}");
        PowerTestGame.grant(player, "fifth", "{\"type\":\"fenvilia:damage_reduction\"}");
        assertEquals(10F, hit(player, 10F), "abilities are not on before their first tick");
        PowerTestGame.tick(player, 1);
        // Half alone gives 5, and stacking both would give 10 × 0.5 × 0.2 = 1. A result of 2 means
        // only the strongest reduction applied, so the grant without damage_multiplier must use
        // 0.2.
        assertEquals(2F, hit(player, 10F), 1e-5);
    }

    @Test
    void listedTypesOnlyAndExclusionsOverride() {
        ServerPlayer player = PowerTestGame.player();
        PowerTestGame.grant(player, "fall_only", "{\"type\":\"fenvilia:damage_reduction\",\"damage_types\":[\"minecraft:fall\"],\"damage_multiplier\":0}");
        PowerTestGame.grant(player, "not_generic", "{\"type\":\"fenvilia:damage_reduction\",\"excluded_damage_types\":[\"minecraft:generic\"]}");
        PowerTestGame.tick(player, 1);
        // Generic damage is not listed by fall_only and is excluded by not_generic, so neither
        // reduction applies and the hit stays 10.
        assertEquals(10F, hit(player, 10F));
        // "Not An Id" is not a valid resource id because it has uppercase letters and spaces, so
        // decoding the ability data throws.
        assertThrows(IllegalArgumentException.class, () -> PowerTestGame.decode(Ability.CODEC,
                "{\"type\":\"fenvilia:damage_reduction\",\"damage_types\":[\"Not An Id\"]}"));
    }
}
