// Stand-in for Palladium's Cost: only the members Fenvilia uses.
package net.threetag.palladium.logic.cost;

public class Cost {
}
