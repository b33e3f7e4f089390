// Stand-in for Palladium's DataContext: only the members Fenvilia uses.
package net.threetag.palladium.logic.context;

public class DataContext {
}
