package net.fenvilia.power.spacetime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TemporalEquipmentRepairTest {
    @Test
    void onePassRewindsATwentiethOfTheDurability() {
        // A 250-durability tool loses 13 points (250/20 rounded up) of damage per pass.
        assertEquals(87, TemporalEquipmentRepair.restoredDamage(100, 250));
        // Twenty passes always repair an item fully.
        int damage = 1561;
        // For 1561 durability each pass restores ceil(1561/20) = 79 points. Twenty passes cover
        // 1580 ≥ 1561, and the rest is clamped to 0.
        for (int i = 0; i < TemporalEquipmentRepair.PASSES_TO_FULL; i++)
            damage = TemporalEquipmentRepair.restoredDamage(damage, 1561);
        assertEquals(0, damage);
    }

    @Test
    void smallItemsStillRepairOnePointAndNeverGoBelowZero() {
        // 10/20 = 0.5 rounds up to 1 point.
        assertEquals(4, TemporalEquipmentRepair.restoredDamage(5, 10));
        // 64/20 = 3.2 rounds up to 4; 3 − 4 is clamped to 0.
        assertEquals(0, TemporalEquipmentRepair.restoredDamage(3, 64));
    }
}
