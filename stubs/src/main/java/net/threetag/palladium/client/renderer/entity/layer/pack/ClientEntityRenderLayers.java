// Stand-in for Palladium's ClientEntityRenderLayers: only the members Fenvilia uses.
package net.threetag.palladium.client.renderer.entity.layer.pack;

import java.util.LinkedHashMap;
import java.util.Map;

/** The pack render layers an entity shows, with its state for each. */
public class ClientEntityRenderLayers {
    private final Map<PackRenderLayer<?>, PackRenderLayer.State> layerStates = new LinkedHashMap<>();

    public Map<PackRenderLayer<?>, PackRenderLayer.State> getLayerStates() {
        return layerStates;
    }
}
