// Stand-in for Palladium's PalladiumRenderStateKeys: only the members Fenvilia uses.
package net.threetag.palladium.client.renderer.entity.state;

import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.threetag.palladium.client.renderer.entity.layer.pack.PackRenderLayer;

public class PalladiumRenderStateKeys {
    /** The pack layers an entity state draws, with their states. */
    public static final ContextKey<Map<PackRenderLayer<?>, PackRenderLayer.State>> RENDER_LAYERS =
            new ContextKey<>(Identifier.fromNamespaceAndPath("palladium", "render_layers"));
}
