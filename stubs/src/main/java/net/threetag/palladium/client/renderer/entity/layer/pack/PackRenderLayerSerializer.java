// Stand-in for Palladium's PackRenderLayerSerializer: only the members Fenvilia uses.
package net.threetag.palladium.client.renderer.entity.layer.pack;

public class PackRenderLayerSerializer<T> {
}
