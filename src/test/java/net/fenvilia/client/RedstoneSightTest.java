package net.fenvilia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import org.junit.jupiter.api.Test;

class RedstoneSightTest {
    @Test
    void nearestSectionComesFirstAndFarOnesAreLeftOut() {
        BlockPos center = new BlockPos(8, 8, 8);
        List<Long> sections = RedstoneSight.sectionsInRange(center, 10);
        // The centre (8, 8, 8) lies inside section (0, 0, 0), which comes first at distance 0.
        assertEquals(SectionPos.asLong(0, 0, 0), sections.getFirst());
        // From the middle of a section the six face neighbours are 8-9 blocks away; edge and
        // corner neighbours are over 11 blocks away.
        assertEquals(7, sections.size());
    }
}
