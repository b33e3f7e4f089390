// Stand-in for Palladium's PackRenderLayerSerializer: only the members Fenvilia uses.
package net.threetag.palladium.client.renderer.entity.layer.pack;

import net.threetag.palladium.documentation.Documented;

/** Reads one kind of pack render layer from JSON. */
public abstract class PackRenderLayerSerializer<T extends PackRenderLayer<?>> implements Documented<PackRenderLayer<?>, T> {
}
