/*
 * Drives the lightning stream on an armor stand through three phases, with the per-tick cost taken
 * from the stand's bolt output. With less energy than one cost, the left hand stays lowered and
 * nothing is drawn. With enough energy the hand is raised, but firing waits until the aim
 * animation has run RAISE ticks. After that the stream fires from the left hand only, and two
 * stream calls in one level tick charge a single cost. forget then clears the firing flag.
 */
package net.fenvilia.power.electrokinesis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fenvilia.TestGame;
import net.fenvilia.power.PowerTestGame;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.PowerUtil;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.DummyAbility;
import org.junit.jupiter.api.Test;

class ElectricalStreamsTest {
    @Test
    void aRaisedHandStreamsAtItsOutputsCostOncePerTick() {
        var level = TestGame.server().overworld();
        // A non-player wielder: players also need the string-named stamina attachment.
        ArmorStand stand = new ArmorStand(level, 0, 64, 0);
        level.addFreshEntity(stand);
        // The stand-in registers "palladium:dummy" only once its class is loaded.
        DummyAbility.CODEC.getClass();
        // A LinkedHashMap keeps the three abilities in insertion order when they are handed to the
        // Power and the PowerInstance.
        Map<String, Ability> abilities = new LinkedHashMap<>();
        for (String key : new String[] {"lightning_stream", "stream_left"})
            abilities.put(key, PowerTestGame.decode(Ability.CODEC, "{\"type\":\"palladium:dummy\"}"));
        // Only the aim node gets an animation_timer, set to RAISE, which is the number of ticks
        // the test later waits before expecting the stream to fire.
        abilities.put("stream_aim_left", PowerTestGame.decode(Ability.CODEC,
                "{\"type\":\"palladium:dummy\",\"properties\":{\"animation_timer\":" + ElectricalStreams.RAISE + "}}"));
        PowerInstance power = new PowerInstance(stand, ElectricalEnergy.POWER, Holder.direct(new Power(abilities)), abilities);
        PowerUtil.getPowerHandler(stand).addPowerInstance(power);
        var controller = power.getAbilities().get("lightning_stream");
        // Every energy amount below is a multiple of this cost, so the assertions hold whatever
        // bolt output the stand has.
        int cost = ElectricalStreams.cost(ElectricalBolts.output(stand));

        // Too little energy: the hand is not even raised.
        ElectricalEnergy.set(stand, cost - 1);
        // One power tick with cost - 1 stored: the stream call below refuses to raise the hand and
        // leaves the store untouched.
        PowerTestGame.tick(stand, 1);
        ElectricalStreams.tick(stand, controller);
        assertFalse(stand.getData(ElectricalEnergy.STREAM_LEFT));
        assertEquals(cost - 1, ElectricalEnergy.stored(stand));

        // Enough energy but the aim animation has not finished: aiming, not yet firing.
        ElectricalEnergy.set(stand, 3L * cost);
        // With 3 × cost stored, one level tick and one stream call raise the left hand. The fire
        // flag stays off because the aim animation has not run yet.
        level.tick(() -> true);
        ElectricalStreams.tick(stand, controller);
        assertTrue(stand.getData(ElectricalEnergy.STREAM_LEFT));
        assertFalse(stand.getData(ElectricalEnergy.STREAM_FIRE_LEFT));

        // After RAISE more power ticks and another level tick, two stream calls fire the left
        // hand. Stored energy falls from 3 × cost to 2 × cost, which shows that aiming was free
        // and both calls in the same tick were charged once.
        PowerTestGame.tick(stand, ElectricalStreams.RAISE);
        level.tick(() -> true);
        ElectricalStreams.tick(stand, controller);
        ElectricalStreams.tick(stand, controller);
        assertTrue(stand.getData(ElectricalEnergy.STREAM_FIRE_LEFT));
        assertFalse(stand.getData(ElectricalEnergy.STREAM_FIRE_RIGHT));
        assertEquals(2L * cost, ElectricalEnergy.stored(stand));
        // forget drops the stand's stream state, which is why the fire flag reads false
        // afterwards.
        ElectricalStreams.forget(stand);
        assertFalse(stand.getData(ElectricalEnergy.STREAM_FIRE_LEFT));
    }
}
