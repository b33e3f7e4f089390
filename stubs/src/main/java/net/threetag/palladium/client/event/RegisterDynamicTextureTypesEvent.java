// Stand-in for Palladium's RegisterDynamicTextureTypesEvent: only the members Fenvilia uses.
package net.threetag.palladium.client.event;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.threetag.palladium.client.texture.DynamicTextureSerializer;

/** Collects the dynamic texture kinds by id. */
public class RegisterDynamicTextureTypesEvent {
    private final Map<Identifier, DynamicTextureSerializer<?>> serializers = new HashMap<>();

    public void register(Identifier id, DynamicTextureSerializer<?> serializer) {
        serializers.put(id, serializer);
    }

    /** The registered kinds by id. */
    public Map<Identifier, DynamicTextureSerializer<?>> serializers() {
        return serializers;
    }
}
