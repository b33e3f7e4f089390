// Stand-in for Palladium's RegisterTrailRendererTypesEvent: only the members Fenvilia uses.
package net.threetag.palladium.client.event;

public class RegisterTrailRendererTypesEvent {
}
