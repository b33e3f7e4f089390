// Stand-in for Palladium's RegisterDynamicTextureTypesEvent: only the members Fenvilia uses.
package net.threetag.palladium.client.event;

public class RegisterDynamicTextureTypesEvent {
}
