/*
 * Covers the two parts of EnergyTransfer. move shifts energy from one entity's handler to
 * another's, capped by what the source holds, and returns zero for a self transfer, a null target
 * or a zero amount. intensity steps the INTENSITY attachment by a delta, clamped to one through
 * five. It does so only for an entity holding the electrokinesis power and leaves other entities
 * unchanged.
 */
package net.fenvilia.power.electrokinesis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import net.fenvilia.TestGame;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.PowerUtil;
import org.junit.jupiter.api.Test;

class EnergyTransferTest {
    @Test
    void aTransferMovesWhatTheSourceHoldsAndNothingForBadRequests() {
        var level = TestGame.server().overworld();
        ArmorStand from = new ArmorStand(level, 0, 64, 0), to = new ArmorStand(level, 1, 64, 0);
        ElectricalEnergy.set(from, 300_000L);
        var source = ElectricalEnergy.handler(from);
        var target = ElectricalEnergy.handler(to);
        // Each of these three bad requests returns 0 and moves nothing, so the full 300,000 is
        // still in the source for the real transfer.
        assertEquals(0, EnergyTransfer.move(source, source, 100));
        assertEquals(0, EnergyTransfer.move(source, null, 100));
        assertEquals(0, EnergyTransfer.move(source, target, 0));
        // Asking for 500,000 from a source holding 300,000 moves exactly 300,000 and empties the
        // source, as the next two lines confirm.
        assertEquals(300_000, EnergyTransfer.move(source, target, 500_000));
        assertEquals(0L, ElectricalEnergy.stored(from));
        assertEquals(300_000L, ElectricalEnergy.stored(to));
        // Once the source is empty, even a request for 1 moves nothing.
        assertEquals(0, EnergyTransfer.move(source, target, 1));
    }

    @Test
    void onlyAWielderStepsItsTransferIntensityWithinOneToFive() {
        var level = TestGame.server().overworld();
        ArmorStand plain = new ArmorStand(level, 0, 64, 0), wielder = new ArmorStand(level, 1, 64, 0);
        // A power instance with a null holder and no abilities is enough for the stand to count as
        // a wielder.
        PowerUtil.getPowerHandler(wielder).addPowerInstance(new PowerInstance(wielder, ElectricalEnergy.POWER, null, Map.of()));
        int start = plain.getData(ElectricalEnergy.INTENSITY);
        EnergyTransfer.intensity(plain, 1);
        assertEquals(start, plain.getData(ElectricalEnergy.INTENSITY));
        // A delta of +9 clamps at 5, then -2 gives 3, and -9 clamps at 1.
        EnergyTransfer.intensity(wielder, 9);
        assertEquals(5, wielder.getData(ElectricalEnergy.INTENSITY));
        EnergyTransfer.intensity(wielder, -2);
        assertEquals(3, wielder.getData(ElectricalEnergy.INTENSITY));
        EnergyTransfer.intensity(wielder, -9);
        assertEquals(1, wielder.getData(ElectricalEnergy.INTENSITY));
    }
}
