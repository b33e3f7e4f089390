/*
 * Drives CartridgeHits through one cartridge's life: begin, the per-target and blast limits, a
 * snapshot, a codec round trip and a restore into a second server's level. special and detonate
 * answer true only the first time for a given id, except for the empty id, which is never limited.
 * After the restore under a new id, the spent target and blast carry over while a new target is
 * still allowed.
 */
package net.fenvilia.weapon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;

class CartridgeHitsTest {
    @Test
    void eachTargetAndTheBlastCountOncePerCartridgeAndSurviveASaveAndLoad() {
        // Each new MinecraftServer gives a separate overworld, so what the second level knows
        // comes from the restored snapshot.
        ServerLevel level = new MinecraftServer().overworld();
        String id = UUID.randomUUID().toString();
        UUID target = UUID.randomUUID();
        CartridgeHits.begin(level, id, 100);
        assertTrue(CartridgeHits.special(level, id, target));
        assertFalse(CartridgeHits.special(level, id, target));
        assertTrue(CartridgeHits.detonate(level, id));
        assertFalse(CartridgeHits.detonate(level, id));
        // An id-less cartridge is never limited.
        assertTrue(CartridgeHits.special(level, "", target));
        assertTrue(CartridgeHits.detonate(level, ""));

        // The saved snapshot holds the spent target's UUID as a string and true for the used
        // blast.
        CartridgeHits.Snapshot saved = CartridgeHits.snapshot(id, CartridgeHits.Snapshot.EMPTY);
        assertEquals(new CartridgeHits.Snapshot(List.of(target.toString()), true), saved);
        CartridgeHits.Snapshot loaded = CartridgeHits.Snapshot.CODEC.parse(JsonOps.INSTANCE,
                CartridgeHits.Snapshot.CODEC.encodeStart(JsonOps.INSTANCE, saved).getOrThrow()).getOrThrow();

        // Restored into a fresh world, the same target and the blast are still spent.
        ServerLevel other = new MinecraftServer().overworld();
        CartridgeHits.restore(other, id + "-copy", loaded);
        assertFalse(CartridgeHits.special(other, id + "-copy", target));
        assertFalse(CartridgeHits.detonate(other, id + "-copy"));
        assertTrue(CartridgeHits.special(other, id + "-copy", UUID.randomUUID()));
        // A bare JSON object decodes to EMPTY instead of failing.
        assertEquals(CartridgeHits.Snapshot.EMPTY, CartridgeHits.Snapshot.CODEC.parse(JsonOps.INSTANCE,
                JsonParser.parseString("{}")).getOrThrow());
    }
}
