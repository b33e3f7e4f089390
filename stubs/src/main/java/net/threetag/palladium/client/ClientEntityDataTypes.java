// Stand-in for Palladium's ClientEntityDataTypes: only the members Fenvilia uses.
package net.threetag.palladium.client;

import net.threetag.palladium.client.renderer.entity.layer.pack.ClientEntityRenderLayers;
import net.threetag.palladium.entity.data.PalladiumEntityDataType;

public class ClientEntityDataTypes {
    public static final PalladiumEntityDataType<ClientEntityRenderLayers> RENDER_LAYERS =
            PalladiumEntityDataType.of(entity -> new ClientEntityRenderLayers());
}
