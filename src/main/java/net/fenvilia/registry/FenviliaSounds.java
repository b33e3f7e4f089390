/*
 * Builds one sound event per top-level key of the bundled sounds.json, registering each under the
 * fenvilia namespace with that key as its path. register reads and parses the file eagerly, but
 * each event is created later by its supplier. The register is attached to the bus only after
 * every entry is queued.
 */
package net.fenvilia.registry;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class FenviliaSounds {
    private static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(Registries.SOUND_EVENT, "fenvilia");

    private FenviliaSounds() {
    }

    public static void register(final IEventBus bus) {
        // A missing resource fails at startup with an IllegalStateException rather than leaving
        // sounds silently unregistered.
        final InputStream sounds = FenviliaSounds.class.getResourceAsStream("/assets/fenvilia/sounds.json");
        if (sounds == null) {
            throw new IllegalStateException("Missing Fenvilia sound definitions");
        }
        try (var reader = new InputStreamReader(sounds, StandardCharsets.UTF_8)) {
            for (final Map.Entry<String, JsonElement> entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                final var name = entry.getKey();
                final var id = Identifier.fromNamespaceAndPath("fenvilia", name);
                // Sounds that can be heard beyond the default 16 blocks get a fixed range
                var range = 16;
                // The range is the largest attenuation_distance among the object entries, never
                // below 16. Entries that are not objects, or have no such field, are skipped. For
                // example, distances 24 and 8 give 24 and a fixed-range event, while 8 alone
                // leaves 16 and a variable-range event.
                for (final var sound : entry.getValue().getAsJsonObject().getAsJsonArray("sounds")) {
                    if (sound.isJsonObject() && sound.getAsJsonObject().has("attenuation_distance")) {
                        range = Math.max(range, sound.getAsJsonObject().get("attenuation_distance").getAsInt());
                    }
                }
                // The lambda needs an effectively final copy, because range is reassigned in the
                // loop.
                final var audibleRange = range;
                SOUNDS.register(name, () -> audibleRange > 16 ? SoundEvent.createFixedRangeEvent(id, audibleRange) : SoundEvent.createVariableRangeEvent(id));
            }
        } catch (final IOException exception) {
            throw new IllegalStateException("Cannot read Fenvilia sound definitions", exception);
        }
        // Attaching last means every sounds.json entry is already queued when the registry event
        // fires.
        SOUNDS.register(bus);
    }
}
