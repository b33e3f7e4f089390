// Stand-in for Palladium's PackRenderLayer: only the members Fenvilia uses.
package net.threetag.palladium.client.renderer.entity.layer.pack;

public class PackRenderLayer<T> {
    public static class State {
    }
}
