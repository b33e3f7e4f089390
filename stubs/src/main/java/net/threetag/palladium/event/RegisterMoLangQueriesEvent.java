// Stand-in for Palladium's RegisterMoLangQueriesEvent: only the members Fenvilia uses.
package net.threetag.palladium.event;

public class RegisterMoLangQueriesEvent {
}
