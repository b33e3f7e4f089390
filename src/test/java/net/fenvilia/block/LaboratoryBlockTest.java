/*
 * Checks that the laboratory block's codec gives back a block with the same synthesis flag, and
 * that the synthesizer variant creates no block entity.
 */
package net.fenvilia.block;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockBehaviour;

import org.junit.jupiter.api.Test;

class LaboratoryBlockTest {
    @Test
    void codecRebuildsTheSameStation() {
        // Both codecs parse an empty JSON object, so the synthesis flag in each decoded block
        // comes from the block whose codec was used, not from the input.
        var station = new LaboratoryBlock(BlockBehaviour.Properties.of(), false);
        var synthesizer = new LaboratoryBlock(BlockBehaviour.Properties.of(), true);
        var decodedStation = station.codec().codec().parse(JsonOps.INSTANCE, new JsonObject()).getOrThrow();
        var decodedSynthesizer = synthesizer.codec().codec().parse(JsonOps.INSTANCE, new JsonObject()).getOrThrow();
        assertFalse(((LaboratoryBlock) decodedStation).synthesis);
        assertTrue(((LaboratoryBlock) decodedSynthesizer).synthesis);
    }

    @Test
    void synthesizerHoldsNoBlockEntity() {
        var synthesizer = new LaboratoryBlock(BlockBehaviour.Properties.of(), true);
        // With the synthesis flag set, newBlockEntity returns null.
        assertNull(synthesizer.newBlockEntity(new BlockPos(1, 64, 1), synthesizer.defaultBlockState()));
    }
}
