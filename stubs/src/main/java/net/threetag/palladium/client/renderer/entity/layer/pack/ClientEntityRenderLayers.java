// Stand-in for Palladium's ClientEntityRenderLayers: only the members Fenvilia uses.
package net.threetag.palladium.client.renderer.entity.layer.pack;

public class ClientEntityRenderLayers {
}
