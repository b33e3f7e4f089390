/*
 * Checks the pure energy form and electrical flight on an armor stand holding the electrokinesis
 * power with an electrical_flight node. toggle turns the form on only when the pure upgrade is set
 * and some energy is stored, and a second toggle turns it off. Flight types are parsed from JSON
 * through the type's codec. A plain type can start with one tick's RF_PER_TICK stored, an advanced
 * type also needs the advanced_lightning node, and in pure form a single stored unit is enough.
 */
package net.fenvilia.power.electrokinesis;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import net.fenvilia.TestGame;
import net.fenvilia.power.PowerTestGame;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.threetag.palladium.power.ability.DummyAbility;
import org.junit.jupiter.api.Test;

class PureEnergyTest {
    /** A non-player wielder (players also need the string-named stamina attachment) holding the flight node. */
    private static ArmorStand wielder() {
        var level = TestGame.server().overworld();
        ArmorStand stand = new ArmorStand(level, 0, 64, 0);
        level.addFreshEntity(stand);
        // The stand-in registers "palladium:dummy" only once its class is loaded.
        DummyAbility.CODEC.getClass();
        // The flight node is granted under the electrical_flight key, and one power tick runs
        // before the stand is returned, so each test starts from an already ticked power handler.
        PowerTestGame.grant(stand, ElectricalEnergy.POWER, "electrical_flight", "{\"type\":\"palladium:dummy\"}");
        PowerTestGame.tick(stand, 1);
        return stand;
    }

    @Test
    void theFormNeedsTheUpgradeAndStoredEnergyAndTogglesOff() {
        ArmorStand stand = wielder();
        // 1 stored but no upgrade: toggle leaves the form off.
        ElectricalEnergy.set(stand, 1L);
        PureEnergy.toggle(stand);
        assertFalse(PureEnergy.active(stand));
        stand.setData(ElectricalEnergy.PURE_UPGRADE, true);
        // With the upgrade set but 0 stored, toggle still leaves the form off. Only the next step,
        // with both conditions met, turns it on.
        ElectricalEnergy.set(stand, 0L);
        PureEnergy.toggle(stand);
        assertFalse(PureEnergy.active(stand));
        ElectricalEnergy.set(stand, 1L);
        PureEnergy.toggle(stand);
        assertTrue(PureEnergy.active(stand));
        PureEnergy.toggle(stand);
        assertFalse(PureEnergy.active(stand));
    }

    @Test
    void flightStartsOnATicksCostOrOnAnyEnergyInPureForm() {
        ArmorStand stand = wielder();
        // The two flight types differ only in the advanced flag and are both parsed with the same
        // codec.
        ElectricalFlightType flight = ElectricalFlightType.CODEC.codec()
                .parse(JsonOps.INSTANCE, JsonParser.parseString("{\"speed\":1}")).getOrThrow();
        ElectricalFlightType advanced = ElectricalFlightType.CODEC.codec()
                .parse(JsonOps.INSTANCE, JsonParser.parseString("{\"speed\":1,\"advanced\":true}")).getOrThrow();
        // RF_PER_TICK - 1 is one short of a tick's cost, so flight cannot start. Exactly
        // RF_PER_TICK is enough.
        ElectricalEnergy.set(stand, ElectricalFlightType.RF_PER_TICK - 1);
        assertFalse(flight.canStart(stand));
        ElectricalEnergy.set(stand, ElectricalFlightType.RF_PER_TICK);
        assertTrue(flight.canStart(stand));
        // The advanced type needs the advanced_lightning node, which this wielder lacks.
        assertFalse(advanced.canStart(stand));
        stand.setData(ElectricalEnergy.PURE_UPGRADE, true);
        // In pure form a single stored unit lets flight start, without the RF_PER_TICK threshold
        // the plain check applied above.
        ElectricalEnergy.set(stand, 1L);
        PureEnergy.toggle(stand);
        assertTrue(flight.canStart(stand));
        // stop turns the form off again so the stand does not end the test in pure form.
        PureEnergy.stop(stand);
    }
}
