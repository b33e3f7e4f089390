/*
 * Checks ElectricalBolts' firing, cost and output selection. A wielder needs the
 * ElectricalEnergy.POWER power instance and enough stored energy. select moves the chosen output
 * within its limits, telling the player each real change, and cost, radius and damage turn an
 * output into bolt figures. bolts counts ElectricalBolt entities to see whether anything was
 * spawned.
 */
package net.fenvilia.power.electrokinesis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;

import net.fenvilia.TestGame;
import net.fenvilia.entity.ElectricalBolt;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.PowerUtil;
import org.junit.jupiter.api.Test;

class ElectricalBoltsTest {
    private static ServerPlayer wielder(List<String> inbox) {
        ServerPlayer player = TestGame.player(TestGame.server(), "Spark", inbox);
        // Adding the power instance is what lets this player fire and select at all.
        PowerUtil.getPowerHandler(player).addPowerInstance(new PowerInstance(player, ElectricalEnergy.POWER, null, Map.of()));
        return player;
    }

    private static long bolts(LivingEntity wielder) {
        // Every ElectricalBolt in the wielder's level is counted, not only bolts fired by this
        // wielder.
        return StreamSupport.stream(wielder.level().getAllEntities().spliterator(), false).filter(e -> e instanceof ElectricalBolt).count();
    }

    @Test
    void aBoltIsFiredOnlyWhenItsWholeCostCanBePaid() {
        // A non-player wielder: players also need the "fenvilia:stamina" attachment, which nothing
        // in this tree registers. Unlike mobs, it pays for its bolts.
        var level = TestGame.server().overworld();
        LivingEntity stand = new ArmorStand(level, 0, 64, 0);
        level.addFreshEntity(stand);
        PowerUtil.getPowerHandler(stand).addPowerInstance(new PowerInstance(stand, ElectricalEnergy.POWER, null, Map.of()));
        ElectricalEnergy.set(stand, 1_500_000L);
        // 1,500,000 stored is too little, so nothing is spawned and nothing is charged.
        assertFalse(ElectricalBolts.launch(stand, 0));
        assertEquals(1_500_000L, ElectricalEnergy.stored(stand));
        assertEquals(0, bolts(stand));
        ElectricalEnergy.set(stand, 5_000_000L);
        // Starting from 5,000,000 leaves 3,000,000 afterwards, so 2,000,000 was charged for this
        // bolt.
        assertTrue(ElectricalBolts.launch(stand, 1));
        assertEquals(3_000_000L, ElectricalEnergy.stored(stand));
        assertEquals(1, bolts(stand));
    }

    @Test
    void withoutThePowerNothingIsFiredOrSelected() {
        ServerPlayer player = TestGame.player(TestGame.server(), "Plain", new ArrayList<>());
        ElectricalEnergy.set(player, 5_000_000L);
        // Stored energy alone is not enough: without the power the launch fails and nothing is
        // charged.
        assertFalse(ElectricalBolts.launch(player, 0));
        ElectricalBolts.select(player, 1);
        // The output stays at 1, so the select call was ignored.
        assertEquals(1, ElectricalBolts.output(player));
        assertEquals(5_000_000L, ElectricalEnergy.stored(player));
    }

    @Test
    void theOutputSelectorStopsAtThreeWithoutAdvancedLightningAndAnnouncesTheCost() {
        List<String> inbox = new ArrayList<>();
        ServerPlayer player = wielder(inbox);
        // Four steps up stop at 3 for a player without advanced lightning.
        for (int i = 0; i < 4; i++) ElectricalBolts.select(player, 1);
        assertEquals(3, ElectricalBolts.output(player));
        // One message a real change: 1 -> 2 -> 3, nothing at the limit.
        assertEquals(2, inbox.size());
        // A large downward step is clamped at output 1.
        ElectricalBolts.select(player, -5);
        assertEquals(1, ElectricalBolts.output(player));
        // The costlier the output, the harder the bolt hits; below output 3 it has no area.
        assertEquals(4_000_000, ElectricalBolts.cost(3));
        // Output 2 has no area; output 9 has a radius of 2.
        assertEquals(0, ElectricalBolts.radius(2));
        assertEquals(2, ElectricalBolts.radius(9));
        assertEquals(10, ElectricalBolts.damage(0));
    }
}
