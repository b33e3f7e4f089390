/*
 * Places an electromagnetic field block and ticks the level. A player inside the field's radius
 * gets the pulse effect, while one outside does not. A second pulse renews the effect before it
 * runs out.
 */
package net.fenvilia.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.ArrayList;

import net.fenvilia.TestGame;
import net.fenvilia.power.SerumEffects;
import net.fenvilia.registry.FenviliaBlocks;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

/** The electromagnetic field block pulsing its effect over the players around it. */
class EffectFieldBlockTest {
    @Test
    void placedFieldPulsesEverySecondOverPlayersWithinItsRadius() {
        var server = TestGame.server();
        var level = server.overworld();
        var near = TestGame.player(server, "Near", new ArrayList<>());
        var far = TestGame.player(server, "Far", new ArrayList<>());
        BlockPos pos = new BlockPos(0, 64, 0);
        // The block's centre is at x 0.5, so this player stands 10 blocks away and the other 17,
        // which puts the radius somewhere between the two.
        near.setPos(10.5, 64, 0.5);
        far.setPos(17.5, 64, 0.5);
        // Flag 3 updates neighbours and notifies clients, as a normal placement does.
        level.setBlock(pos, FenviliaBlocks.ELECTROMAGNETIC_FIELD.get().defaultBlockState(), 3);
        // A single tick is enough for the first pulse.
        level.tick(() -> true);
        var effect = near.getEffect(SerumEffects.ELECTROMAGNETIC_PULSE);
        assertNotNull(effect);
        // The pulse is applied with amplifier 1.
        assertEquals(1, effect.getAmplifier());
        assertFalse(far.hasEffect(SerumEffects.ELECTROMAGNETIC_PULSE));
        // The next pulse comes 20 ticks later and renews the 40-tick effect before it lapses.
        for (int i = 0; i < 20; i++) level.tick(() -> true);
        // A full 40 after twenty more ticks shows the effect was renewed rather than left to count
        // down.
        assertEquals(40, near.getEffect(SerumEffects.ELECTROMAGNETIC_PULSE).getDuration());
    }
}
