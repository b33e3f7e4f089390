// Stand-in for Palladium's RegisterUiLayoutTypesEvent: only the members Fenvilia uses.
package net.threetag.palladium.client.event;

public class RegisterUiLayoutTypesEvent {
}
