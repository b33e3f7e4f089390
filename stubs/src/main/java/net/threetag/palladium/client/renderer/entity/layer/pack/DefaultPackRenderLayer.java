// Stand-in for Palladium's DefaultPackRenderLayer: only the members Fenvilia uses.
package net.threetag.palladium.client.renderer.entity.layer.pack;

public class DefaultPackRenderLayer {
    public static class LayerState {
    }
}
