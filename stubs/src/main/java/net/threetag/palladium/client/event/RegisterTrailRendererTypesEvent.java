// Stand-in for Palladium's RegisterTrailRendererTypesEvent: only the members Fenvilia uses.
package net.threetag.palladium.client.event;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.threetag.palladium.client.trail.TrailRendererSerializer;

/** Collects the trail renderer kinds by id. */
public class RegisterTrailRendererTypesEvent {
    private final Map<Identifier, TrailRendererSerializer<?>> serializers = new HashMap<>();

    public void register(Identifier id, TrailRendererSerializer<?> serializer) {
        serializers.put(id, serializer);
    }
}
