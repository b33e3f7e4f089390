// Stand-in for Palladium's ThrusterPackRenderLayer: only the members Fenvilia uses.
package net.threetag.palladium.client.renderer.entity.layer.pack;

public class ThrusterPackRenderLayer {
    public static class LayerState {
    }
}
