// Stand-in for Palladium's RegisterTextureTransformerTypesEvent: only the members Fenvilia uses.
package net.threetag.palladium.client.event;

public class RegisterTextureTransformerTypesEvent {
}
