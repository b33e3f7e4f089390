// Stand-in for Palladium's ClientEntityDataTypes: only the members Fenvilia uses.
package net.threetag.palladium.client;

public class ClientEntityDataTypes {
}
