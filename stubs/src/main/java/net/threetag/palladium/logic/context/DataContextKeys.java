// Stand-in for Palladium's DataContextKeys: only the members Fenvilia uses.
package net.threetag.palladium.logic.context;

public class DataContextKeys {
}
