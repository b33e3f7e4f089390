// Stand-in for Palladium's RegisterRenderLayerTypesEvent: only the members Fenvilia uses.
package net.threetag.palladium.client.event;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.threetag.palladium.client.renderer.entity.layer.pack.PackRenderLayerSerializer;

/** Collects the pack render layer kinds by id. */
public class RegisterRenderLayerTypesEvent {
    private final Map<Identifier, PackRenderLayerSerializer<?>> serializers = new HashMap<>();

    public <T extends net.threetag.palladium.client.renderer.entity.layer.pack.PackRenderLayer<?>> PackRenderLayerSerializer<T> register(
            Identifier id, PackRenderLayerSerializer<T> serializer) {
        serializers.put(id, serializer);
        return serializer;
    }

    /** The registered kinds by id. */
    public Map<Identifier, PackRenderLayerSerializer<?>> serializers() {
        return serializers;
    }
}
