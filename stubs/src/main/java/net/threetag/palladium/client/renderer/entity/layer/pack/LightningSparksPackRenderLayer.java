// Stand-in for Palladium's LightningSparksPackRenderLayer: only the members Fenvilia uses.
package net.threetag.palladium.client.renderer.entity.layer.pack;

public class LightningSparksPackRenderLayer {
    public static class State {
    }
}
