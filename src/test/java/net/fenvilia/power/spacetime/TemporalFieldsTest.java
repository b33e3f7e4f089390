/*
 * Checks TemporalFields' helpers on an armor stand with no field running. title names the mode,
 * and REWIND gets its equipment-repair title while the owner sneaks. Turning STOP off with set
 * reports success even though it was never on. With no active mode, the mask is 0 and both factor
 * and workRate stay at the neutral 1.
 */
package net.fenvilia.power.spacetime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fenvilia.TestGame;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.decoration.ArmorStand;
import org.junit.jupiter.api.Test;

/**
 * The rules that need no running field. Enabling a mode reads the string-named
 * "space_time_manipulation/toggle" attachment, which only the launcher registers.
 */
class TemporalFieldsTest {
    @Test
    void sneakingTurnsRewindIntoRepairAndDisablingWithoutAFieldIsHarmless() {
        var level = TestGame.server().overworld();
        ArmorStand owner = new ArmorStand(level, 0, 64, 0);
        level.addFreshEntity(owner);
        assertEquals("Rewind", TemporalFields.title(TemporalFields.Mode.REWIND, owner));
        owner.setShiftKeyDown(true);
        assertEquals("Rewind: Equipment Repair", TemporalFields.title(TemporalFields.Mode.REWIND, owner));
        assertEquals("Time Stop", TemporalFields.title(TemporalFields.Mode.STOP, owner));
        // Only disabling is tried, because enabling reads the attachment described in the class
        // comment.
        assertTrue(TemporalFields.set(owner, TemporalFields.Mode.STOP, false));
        assertFalse(TemporalFields.active(owner, TemporalFields.Mode.STOP));
        assertEquals(0, TemporalFields.activeMask(owner));
        assertEquals(1, TemporalFields.factor(owner));
        assertEquals(1, TemporalFields.workRate(level, BlockPos.ZERO));
    }
}
