// Stand-in for Palladium's RegisterRenderLayerTypesEvent: only the members Fenvilia uses.
package net.threetag.palladium.client.event;

public class RegisterRenderLayerTypesEvent {
}
