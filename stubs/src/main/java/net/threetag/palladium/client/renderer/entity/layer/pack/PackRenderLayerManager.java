// Stand-in for Palladium's PackRenderLayerManager: only the members Fenvilia uses.
package net.threetag.palladium.client.renderer.entity.layer.pack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** The loaded pack render layers by id. */
public class PackRenderLayerManager {
    public static final PackRenderLayerManager INSTANCE = new PackRenderLayerManager();
    private final Map<Identifier, PackRenderLayer<?>> layers = new HashMap<>();

    /** The layer with the id, or null when no pack defines it. */
    public PackRenderLayer<?> get(Identifier id) {
        return layers.get(id);
    }
}
