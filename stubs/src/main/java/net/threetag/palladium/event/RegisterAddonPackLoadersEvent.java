// Stand-in for Palladium's RegisterAddonPackLoadersEvent: only the members Fenvilia uses.
package net.threetag.palladium.event;

public class RegisterAddonPackLoadersEvent {
}
