// Stand-in for Palladium's EntityContext: only the members Fenvilia uses.
package net.threetag.palladium.logic.molang;

public class EntityContext {
}
