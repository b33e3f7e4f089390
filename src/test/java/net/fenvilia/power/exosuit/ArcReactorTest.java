/*
 * Checks arc reactor charging in three parts. State.advance over a Spec credits energy from fuel
 * for the ticks since the stored tick, bounded by elapsed time, remaining fuel and room left below
 * capacity, and records the new tick. The State codec scales legacy whole-RF saves and keeps new
 * saves in hundredths. For an item stack holding spec and state in data components, settle applies
 * the same charging.
 */
package net.fenvilia.power.exosuit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import net.fenvilia.TestGame;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class ArcReactorTest {
    /**
     * In the cases below, this spec caps energy at 5,000 and charges 300 per elapsed tick.
     */
    private static final ArcReactor.Spec SMALL = new ArcReactor.Spec(5_000, 300, 1);

    @Test
    void chargingIsBoundedByFuelRoomAndElapsedTime() {
        // Limited by time (10 ticks x 300), by fuel, and by the room left.
        assertEquals(new ArcReactor.State(3_000, 7_000, 10), new ArcReactor.State(0, 10_000, 0).advance(10, SMALL));
        // With only 1,000 fuel, 1,000 is charged and the fuel runs out.
        assertEquals(new ArcReactor.State(1_000, 0, 10), new ArcReactor.State(0, 1_000, 0).advance(10, SMALL));
        // 4,900 held leaves room for only 100, so just 100 fuel is used.
        assertEquals(new ArcReactor.State(5_000, 9_900, 10), new ArcReactor.State(4_900, 10_000, 0).advance(10, SMALL));
        // Energy above capacity is cut; an unsettled or future tick credits nothing.
        assertEquals(5_000, new ArcReactor.State(9_000, 0, 0).advance(10, SMALL).energy());
        // A negative stored tick or one after the current tick credits nothing, but the tick still
        // moves to 10.
        assertEquals(new ArcReactor.State(0, 100, 10), new ArcReactor.State(0, 100, -1).advance(10, SMALL));
        assertEquals(new ArcReactor.State(0, 100, 10), new ArcReactor.State(0, 100, 50).advance(10, SMALL));
    }

    @Test
    void savedStateInWholeRfIsScaledAndNewSavesKeepHundredths() {
        var codec = ArcReactor.State.CODEC;
        // A save without rf_scale is whole RF, so energy 5 and fuel 7 become 500 and 700. The tick
        // is not scaled.
        assertEquals(new ArcReactor.State(500, 700, 3),
                codec.parse(JsonOps.INSTANCE, JsonParser.parseString("{\"energy\":5,\"fuel\":7,\"tick\":3}")).getOrThrow());
        var state = new ArcReactor.State(12_345, 6, 9);
        // A fresh encode decodes back to the same state, so new saves are already in hundredths.
        assertEquals(state, codec.parse(JsonOps.INSTANCE, codec.encodeStart(JsonOps.INSTANCE, state).getOrThrow()).getOrThrow());
        // An rf_scale of 10 is not an accepted scale, so the decode fails.
        assertTrue(codec.parse(JsonOps.INSTANCE, JsonParser.parseString(
                "{\"energy\":5,\"fuel\":7,\"tick\":3,\"rf_scale\":10}")).error().isPresent());
    }

    @Test
    void aReactorStackSettlesItsChargeAndOldMarkOneRatesAreRevised() {
        TestGame.boot();
        ItemStack reactor = new ItemStack(BuiltInRegistries.ITEM.getValue(ArcReactor.ITEM));
        // The spec is stored with a rate of RfUnits.of(40), but spec() reports RfUnits.of(6), so
        // reading the spec revises this old rate.
        reactor.set(ArcReactor.SPEC.get(), new ArcReactor.Spec(5_000, RfUnits.of(40), 1));
        assertEquals(RfUnits.of(6), ArcReactor.spec(reactor).rate());
        reactor.set(ArcReactor.DATA.get(), new ArcReactor.State(0, 2_000, 0));
        // One tick at the revised rate charges 600 and burns 600 fuel, taking fuel from 2,000 to
        // 1,400.
        ArcReactor.settle(reactor, 1);
        assertEquals(new ArcReactor.State(600, 1_400, 1), ArcReactor.read(reactor));
        reactor.set(ArcReactor.DATA.get(), new ArcReactor.State(9_000, 0, 0));
        ArcReactor.settle(reactor, 1);
        // Settling also cuts over-capacity energy from 9,000 down to the spec's 5,000.
        assertEquals(5_000, ArcReactor.read(reactor).energy());
    }
}
